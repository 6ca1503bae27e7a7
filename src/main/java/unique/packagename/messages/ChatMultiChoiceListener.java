/*
 * Multi-select mode for the message list. Each checked-state change invalidates the action mode,
 * which rebuilds its menu from the currently checked messages. Tapping a menu item hands those
 * messages to the fragment and then closes the mode.
 */
package unique.packagename.messages;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;

import java.util.List;

final class ChatMultiChoiceListener implements AbsListView.MultiChoiceModeListener
{
  final BaseMessagesFragment fragment;

  ChatMultiChoiceListener(final BaseMessagesFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public final boolean onCreateActionMode(final ActionMode mode, final Menu menu)
  {
    return true;
  }

  @Override
  public final boolean onPrepareActionMode(final ActionMode mode, final Menu menu)
  {
    // The menu is rebuilt from scratch each time. Example: with 3 messages checked, the title
    // reads 3 and the fragment adds menu items for those 3. With none checked, the method returns
    // false and nothing is added.
    menu.clear();
    final List messages = this.fragment.getCheckedMessages();
    if (messages.size() > 0)
    {
      mode.setTitle(String.valueOf(messages.size()));
      this.fragment.addMenuItems(menu, messages);
      return true;
    }
    else
    {
      return false;
    }
  }

  @Override
  public final boolean onActionItemClicked(final ActionMode mode, final MenuItem item)
  {
    final List messages = this.fragment.getCheckedMessages();
    this.fragment.handleSelectedItems(item, messages);
    // The mode is finished after every action, whatever the fragment did with the selection.
    mode.finish();
    return true;
  }

  @Override
  public final void onDestroyActionMode(final ActionMode mode)
  {

  }

  @Override
  public final void onItemCheckedStateChanged(final ActionMode mode, final int position, final long id, final boolean checked)
  {
    mode.invalidate();
  }
}
