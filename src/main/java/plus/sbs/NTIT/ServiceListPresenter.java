/*
 * Reads service rows from the local database, shows them as a horizontal list, and opens a request
 * screen for whichever entry is tapped. All of the work happens in the constructor. It copies
 * cursor rows into parallel arrays and appends two extra entries when service 8 is present. It
 * then builds adapter items from those arrays and installs a click listener that uses the tap
 * position as an index into the same arrays. Connectivity is checked once during construction, and
 * every later tap relies on that single result.
 */
package plus.sbs.NTIT;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class ServiceListPresenter {

    public Activity activity;
    private String userKey;
    private NetworkChecker network;
    /**
     * Parallel arrays: index i of names, serviceIds, enabledFlags and countryIds describes one
     * entry and matches adapter position i. They stay null when the cursor returned no rows.
     */
    private String[] names;
    private Integer[] serviceIds;
    private Integer[] enabledFlags;
    private Integer[] countryIds;
    /**
     * Assigned only in the constructor, so a change in network state after construction does not
     * reach the click handler.
     */
    private Boolean connected = false;
    /**
     * Staging lists filled row by row from the cursor and then copied into the arrays above;
     * nothing reads them after that.
     */
    private List<String> nameList = new ArrayList<>();
    private List<Integer> idList = new ArrayList<>();
    private List<Integer> enabledList = new ArrayList<>();
    private List<Integer> countryIdList = new ArrayList<>();
    private EasyRechargeDbHelper dbHelper;

    private RecyclerView recyclerView;
    private BarAdapter adapter;

    public ServiceListPresenter(Activity activity, String userKey) {
        this.activity = activity;
        this.userKey = userKey;

        dbHelper = new EasyRechargeDbHelper(activity);
        network = new NetworkChecker(activity);
        connected = network.isConnected();

        // Columns are read positionally: 0 is the name, 1 the service id, 2 the enabled flag and 3
        // the country id.
        Cursor c = dbHelper.getServices();
        if (c.getCount() > 0){
            while(c.moveToNext()){
                nameList.add(c.getString(0));
                idList.add(c.getInt(1));
                enabledList.add(c.getInt(2));
                countryIdList.add(c.getInt(3));
            }

            // Service 8 gets two extra entries that open the global and package screens
            if (idList.contains(8)){
                // Both extras get enabled 1 and country id 0, so a tap skips the country branch
                // and is routed by name. Example: with rows for services 1 and 8, positions 2 and
                // 3 become Global and Package.
                nameList.add("Global");
                nameList.add("Package");
                idList.add(8);
                idList.add(8);
                enabledList.add(1);
                enabledList.add(1);
                countryIdList.add(0);
                countryIdList.add(0);
            }

            // The arrays are created only in this branch; the click handler and buildServiceItems
            // read the arrays, not the lists.
            names = nameList.toArray(new String[nameList.size()]);
            serviceIds = idList.toArray(new Integer[idList.size()]);
            enabledFlags = enabledList.toArray(new Integer[enabledList.size()]);
            countryIds = countryIdList.toArray(new Integer[countryIdList.size()]);
        }else {
            // With no rows the arrays stay null, so buildServiceItems returns an empty list and
            // the bar shows nothing.
            Toast.makeText(activity, "Data Not Available.", Toast.LENGTH_SHORT).show();
        }
        c.close();

        recyclerView = (RecyclerView) this.activity.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        // The list scrolls horizontally in normal order, not reversed.
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        adapter = new BarAdapter(activity, buildServiceItems());
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // The tap position indexes the arrays directly, so the adapter items must keep the order
        // that buildServiceItems gives them.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(activity, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (connected) {

                    // An entry counts as enabled only when its flag is positive; zero or a
                    // negative flag shows the disabled toast instead.
                    if (enabledFlags[position] > 0){
                        int serviceIdReq = serviceIds[position];
                        String serviceNameReq = names[position];
                        int countryIdReq = countryIds[position];

                        // A positive country id takes priority over every service id check, and
                        // the entry name is also sent as the country name.
                        if (countryIdReq > 0){
                            Intent intent = new Intent(activity, NewRequestInterFlActivity2.class);
                            intent.putExtra("KEY_userKey", userKey);
                            intent.putExtra("KEY_serviceId", serviceIdReq);
                            intent.putExtra("KEY_serviceName", serviceNameReq);
                            // The country id is sent as a string, while the service id is sent as
                            // an int extra.
                            intent.putExtra("KEY_countryId", String.valueOf(countryIdReq));
                            intent.putExtra("KEY_countryName", serviceNameReq);
                            activity.startActivity(intent);
                        }else if (serviceIdReq == 1){
                            Intent intent = new Intent(activity, NewRequestSmsActivity.class);
                            intent.putExtra("KEY_userKey", userKey);
                            intent.putExtra("KEY_serviceId", serviceIdReq);
                            intent.putExtra("KEY_serviceName", serviceNameReq);
                            activity.startActivity(intent);
                            // finish() closes this screen for the SMS, card, bill pay and default
                            // flows; the country, Global and Package flows leave it on the back
                            // stack.
                            activity.finish();
                        }else if (serviceIdReq == 2){
                            Intent intent = new Intent(activity, NewRequestCardActivity.class);
                            intent.putExtra("KEY_userKey", userKey);
                            intent.putExtra("KEY_serviceId", serviceIdReq);
                            intent.putExtra("KEY_serviceName", serviceNameReq);
                            activity.startActivity(intent);
                            activity.finish();
                        }else if (serviceIdReq == 4){
                            Intent intent = new Intent(activity, NewRequestBillPayActivity.class);
                            intent.putExtra("KEY_userKey", userKey);
                            intent.putExtra("KEY_serviceId", serviceIdReq);
                            intent.putExtra("KEY_serviceName", serviceNameReq);
                            activity.startActivity(intent);
                            activity.finish();
                        }else if (serviceIdReq == 8 && serviceNameReq == "Global"){
                            Intent intent = new Intent(activity, NewRequestInterFlActivity1.class);
                            intent.putExtra("KEY_userKey", userKey);
                            intent.putExtra("KEY_serviceId", serviceIdReq);
                            intent.putExtra("KEY_serviceName", serviceNameReq);
                            activity.startActivity(intent);
                        }else if (serviceIdReq == 8 && serviceNameReq == "Package"){
                            Intent intent = new Intent(activity, NewRequestForPackActivity1.class);
                            intent.putExtra("KEY_userKey", userKey);
                            intent.putExtra("KEY_serviceId", serviceIdReq);
                            intent.putExtra("KEY_serviceName", serviceNameReq);
                            activity.startActivity(intent);
                        }else{
                            // Every other enabled entry ends up here.
                            Intent intent = new Intent(activity, NewRequestFlActivity.class);
                            intent.putExtra("KEY_userKey", userKey);
                            intent.putExtra("KEY_serviceId", serviceIdReq);
                            intent.putExtra("KEY_serviceName", serviceNameReq);
                            activity.startActivity(intent);
                            activity.finish();
                        }
                    }else{
                        Toast.makeText(activity, names[position] + " is disabled.", Toast.LENGTH_SHORT).show();
                    }

                }else{
                    Toast.makeText(activity, "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }
            }
        }));
    }

    /**
     * Pairs each service id with the name at the same index, so adapter position i matches array
     * index i, including the two appended extras. Returns an empty list when no rows were loaded.
     */
    private ArrayList<ServiceItem> buildServiceItems() {
        ArrayList<ServiceItem> items= new ArrayList<>();
        if (serviceIds != null) {
            for (int i=0; i<serviceIds.length; i++){
                items.add(new ServiceItem(serviceIds[i], names[i]));
            }
        }

        return items;
    }
}
