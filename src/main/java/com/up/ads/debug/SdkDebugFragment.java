/*
 * Lists every platform name expected for one ad type, and for each row shows whether its SDK is
 * available in the app and whether the server configuration uses it. In onCreate, the type
 * argument picks the expected list from DebugConfig, and the names passed to newInstance become
 * the set of server-configured platforms. SdkAdapter then checks each expected name against
 * SdkInfo and against that set.
 */
package com.up.ads.debug;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.up.ads.sdk.SdkInfo;
import com.up.ads.tool.Helper;

import java.util.ArrayList;

public class SdkDebugFragment extends Fragment {
    private String type;
    /**
     * Holds the platforms named by the server configuration; each row's name is tested against
     * them.
     */
    private ArrayList<String> readyNames = new ArrayList<>();
    /**
     * This is the row source: the expected platforms for the chosen type.
     */
    private ArrayList<String> adapterNames = new ArrayList<>();
    private SdkAdapter adapter;

    public static SdkDebugFragment newInstance(String type, ArrayList<String> names) {
        SdkDebugFragment fragment = new SdkDebugFragment();

        Bundle args = new Bundle();
        args.putString("type", type);
        args.putStringArrayList("list", names);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * This is a membership test, so a name that the configuration lists several times still counts
     * once.
     */
    protected boolean isReady(String adapter) {
        return readyNames.contains(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = getArguments().getString("type");
        readyNames = new ArrayList<>(getArguments().getStringArrayList("list"));

        // Only "inter" and "video" fill the list. Any other type leaves it empty, and the page
        // then shows no rows.
        if (type.equals("inter")) {
            adapterNames.addAll(DebugConfig.interstitialPlatforms());
        }

        if (type.equals("video")) {
            adapterNames.addAll(DebugConfig.rewardedPlatforms());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(Helper.getResId(getContext(), "layout", "ad_sdk_fragment_debug"), container, false);
        ListView listView = view.findViewById(Helper.getResId(getContext(), "id", "ad_debug_listView"));
        adapter = new SdkAdapter(getContext(), adapterNames);
        listView.setAdapter(adapter);
        return view;
    }

    class SdkAdapter extends BaseAdapter{
        private LayoutInflater inflater;
        private ArrayList<String> items;

        public SdkAdapter(Context context, ArrayList<String> items) {
            inflater = LayoutInflater.from(context);
            this.items = items;
        }

        private int getResIdOf(String type, String name) {
            return Helper.getResId(getContext(), type, name);
        }

        public String getItemAt(int index) {
            return items.get(index);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SdkViewHolder holder = null;
            View view = convertView;
            // A row is inflated and its three text views are cached in the tag only when there is
            // no recycled view to reuse.
            if (convertView == null) {
                holder = new SdkViewHolder();
                view = inflater.inflate(getResIdOf("layout", "ad_sdk_fragment_debug_item"), null);
                holder.unionView = view.findViewById(getResIdOf("id", "ad_debug_union"));
                holder.sdkView = view.findViewById(getResIdOf("id", "ad_debug_sdk"));
                holder.serverView = view.findViewById(getResIdOf("id", "ad_debug_server"));
                view.setTag(holder);
            } else {
                holder = (SdkViewHolder)convertView.getTag();
            }

            String union = getItemAt(position);
            holder.unionView.setText(union);
            // The sdk column shows SdkInfo's display name, coloured as ready when SdkInfo reports
            // the platform available. The server column shows a mark for whether the configuration
            // lists the platform. A platform can therefore be available locally yet absent from
            // the configuration, or the reverse.
            holder.sdkView.setText(SdkInfo.getDisplayName(getContext(), union));
            holder.sdkView.setTextColor((SdkInfo.isAvailable(union)) ? DebugConfig.colorReady() : DebugConfig.colorNotReady());
            holder.serverView.setText((isReady(union) ? DebugConfig.SIGN_TRUE : DebugConfig.SIGN_FALSE));
            holder.serverView.setTextColor((isReady(union) ? DebugConfig.colorReady() : DebugConfig.colorNotReady()));

            return view;
        }

        class SdkViewHolder{
            TextView unionView;
            TextView sdkView;
            TextView serverView;
        }
    }
}
