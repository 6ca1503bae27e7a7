/*
 * Press-and-hold handler for voice messages. Pressing down starts recording; lifting the finger
 * stops it and sends the clip, unless the finger slid far enough to the left.
 */
package unique.packagename.messages;

import android.view.MotionEvent;
import android.view.View;

import com.voipswitch.logging.Logger;

final class ChatSwipeTouchListener implements android.view.View.OnTouchListener
{
  /**
   * Touch-down coordinates, kept so the lift-off position can be measured against them.
   */
  private float downX;

  private float downY;

  final BaseMessagesFragment fragment;

  ChatSwipeTouchListener(final BaseMessagesFragment fragment)
  {
    this.fragment = fragment;
    this.downX = 0.0F;
    this.downY = 0.0F;
  }

  @Override
  public final boolean onTouch(final View v, final MotionEvent event)
  {
    float deltaX;
    float deltaY;
    boolean handled = false;
    switch (event.getAction())
    {
      case MotionEvent.ACTION_DOWN:
        downX = event.getX();
        downY = event.getY();
        BaseMessagesFragment.startVoiceRecording(this.fragment);
        handled = true;
        break;

      case MotionEvent.ACTION_UP:
        deltaX = event.getX() - downX;
        deltaY = event.getY() - downY;
        this.fragment.stopRecording();
        Logger.verbose();
        // Example: down at x=600 and up at x=50 gives deltaX=-550, so recording stops but nothing
        // is sent. Up at x=300 gives -300, so the clip is sent.
        if (deltaX > -500.0F)
        {
          this.fragment.sendRecordedVoice();
        }
        handled = true;
        break;
    }
    return handled;
  }
}
