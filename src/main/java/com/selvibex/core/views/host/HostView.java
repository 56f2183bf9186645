/*
 * Shows a list of at most two category entries, "Deals" and "Polls", each added only when the
 * shared HostModel currently holds items of that kind, and opens the HostSubMenu screen for the
 * tapped category. init looks up the list view, fills it once from the model, then hands bindData
 * to AppManager's recurring call so the list is rebuilt again later. On resume, the sub-menu for
 * loadedItemType is reopened whenever that field holds anything other than "Unknown"; bindData
 * resets it to "Unknown" on every rebuild.
 */
package com.selvibex.core.views.host;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvibex.core.AppManager;
import com.selvibex.core.HostModel;
import com.selvibex.core.R;
import com.selvibex.core.ViewHolder;
import com.selvibex.core.entities.DealItem;
import com.selvibex.core.entities.HostItem;
import com.selvibex.core.entities.PollItem;
import com.selvibex.core.views.CommonView;

import java.util.ArrayList;
import java.util.List;

public class HostView extends CommonView {

  private ListView hostList;
  private List<HostItem> items = new ArrayList<HostItem>();
  /**
   * Category to reopen in onResume; the value "Unknown" means there is none.
   */
  private String loadedItemType = "Unknown";

  @Override
  protected int getLayoutId() {
    return R.layout.host_layout;
  }

  @Override
  protected void init() {
    super.init();
    // initViews must run before bindData, because bindData calls setAdapter on hostList, which is
    // null until initViews looks it up.
    initViews();
    bindData();
    // The rebuild is registered only after the first bind, and AppManager decides when and how
    // often it runs again.
    checkRecurring();
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (!loadedItemType.equals("Unknown")) {
      goToSubMenu(loadedItemType);
    }
  }

  private void checkRecurring() {
    AppManager.instance().callRecurring(new Runnable() {
      @Override
      public void run() {
        bindData();
      }
    });
  }

  @Override
  protected boolean shouldUseRadio() {
    return true;
  }

  private void initViews() {
    hostList = (ListView) findViewById(R.id.host_list_view);

    plugListView();
  }

  private void plugListView() {
    // Keeps focus off child views inside rows so that row taps reach the item click listener.
    hostList.setItemsCanFocus(false);

    hostList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
        HostItem item = (HostItem) hostList.getItemAtPosition(index);

        // bindData gives both category entries id -1, so each of them opens the sub-menu with its
        // type, e.g. "Polls".
        if (item != null && item.getId() == -1) {
          goToSubMenu(item.getType());
        }
      }
    });
  }

  private void goToSubMenu(String itemType) {
    Intent intent = new Intent(getApplicationContext(), HostSubMenu.class);
    // HostSubMenu's canonical class name is used as the extra key, and the category string, such
    // as "Deals", is its value.
    intent.putExtra(HostSubMenu.class.getCanonicalName(), itemType);
    startActivity(intent);
  }

  private boolean isUserAuthenticated() {
    return AppManager.instance().user().isAuthenticated();
  }

  private void bindData() {
    List<DealItem> deals = HostModel.instance().getDeals();
    List<PollItem> polls = HostModel.instance().getPolls();

    // Clearing first keeps repeated recurring rebuilds from duplicating entries; with 3 deals and
    // 0 polls the list ends up holding a single "Deals" entry.
    items.clear();
    loadedItemType = "Unknown";

    if (!deals.isEmpty()) {
      HostItem dealsItem = new HostItem(-1, "Deals", "Deals");
      items.add(dealsItem);
    }

    if (!polls.isEmpty()) {
      HostItem pollsItem = new HostItem(-1, "Polls", "Polls");
      items.add(pollsItem);
    }

    // A new adapter is built on every rebuild rather than notifying the old one.
    hostList.setAdapter(getAdapter(items));
  }

  @Override
  protected String getActivityName() {
    return "host";
  }

  private ArrayAdapter<HostItem> getAdapter(final List<HostItem> items) {
    // simple_list_item_1 only satisfies the constructor; getView below inflates host_item instead.
    return new ArrayAdapter<HostItem>(getApplicationContext(), android.R.layout.simple_list_item_1,
            items) {

          private LayoutInflater mInflater = LayoutInflater.from(HostView.this);

          @Override
          public int getCount() {
            return items.size();
          }

          @Override
          public HostItem getItem(final int position) {
            return items.get(position);
          }

          @Override
          public long getItemId(final int position) {
            // Both category entries report -1 here.
            return items.get(position).getId();
          }

          @Override
          public View getView(final int position, View convertView, final ViewGroup parent) {
            ViewHolder.HostListItem holder;

            // Recycled rows reuse the holder stored in their tag, which avoids repeating
            // findViewById.
            if (convertView == null) {
              convertView = mInflater.inflate(R.layout.host_item, null);
              holder = new ViewHolder.HostListItem();
              holder.setImage((ImageView) convertView.findViewById(R.id.host_item_image));
              holder.setHostLabel((TextView) convertView.findViewById(R.id.host_item_title));
              convertView.setTag(holder);
            } else {
              holder = (ViewHolder.HostListItem) convertView.getTag();
            }

            final HostItem item = items.get(position);

            // Any category type other than "Deals" gets the poll icon.
            if (item != null && item.getId() == -1) {
              // Deals or polls item.
              if (item.getType().equals("Deals")) {
                holder.getImage().setImageResource(R.drawable.deal);
              } else {
                holder.getImage().setImageResource(R.drawable.poll_unvoted);
              }

              holder.getHostLabel().setText(item.getHostItemName());
            }

            return convertView;
          }
        };
  }
}
