/*
 * Shows one ad placement as a list of unit tokens, marking each one ready or not by whether
 * AdManager holds a valid adapter for it, and lets a tap show that ad. Arguments travel through
 * the Bundle built by newInstance and are read back in onCreate. onCreate also starts a
 * self-rescheduling main-thread task that redraws the list every ten seconds until onDestroy
 * removes it. PlacementAdapter reads readiness each time a row is bound, so this periodic redraw
 * and the redraw after an ad opens are what keep the marks current.
 */
package com.up.ads.debug;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.up.ads.adapter.AdAdapterBase;
import com.up.ads.adapter.AdapterListener;
import com.up.ads.manager.cache.AdManager;
import com.up.ads.tool.AdLogger;
import com.up.ads.tool.Helper;

import java.util.ArrayList;

public class PlayDebugFragment extends Fragment{
    private String placement;
    private ArrayList<String> names = new ArrayList<>();
    private PlacementAdapter adapter;
    /**
     * Holds the refresh task most recently scheduled, so that onDestroy can cancel it. Each run
     * replaces it with a new Runnable.
     */
    private Runnable refresh;

    /**
     * The Bundle keys "list" and "placement" must match the keys read in onCreate. Passing the
     * values as arguments lets the framework recreate the fragment with them.
     */
    public static PlayDebugFragment newInstance(String placement, ArrayList<String> names) {
        PlayDebugFragment fragment = new PlayDebugFragment();

        Bundle args = new Bundle();
        args.putStringArrayList("list", names);
        args.putString("placement", placement);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Posts with a 10000 ms delay, and each run re-posts itself, which gives a repeating refresh
     * rather than a single one. The adapter is null until onCreateView runs, hence the null check.
     */
    private void scheduleRefresh() {
        Helper.runOnMainThread(refresh = new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                scheduleRefresh();
            }
        }, 10000);
    }

    /**
     * Ready means AdManager returns an adapter for the token and that adapter reports isValid. A
     * token with no adapter counts as not ready.
     */
    private boolean isReady(String adapterName) {
        AdAdapterBase adapter = AdManager.getInstance().getAdapter(adapterName);
        return (adapter != null) && (adapter.isValid());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        placement = getArguments().getString("placement");
        // Copies the argument list so the adapter works on its own list rather than the one stored
        // in the Bundle.
        names = new ArrayList<>(getArguments().getStringArrayList("list"));

        scheduleRefresh();
    }

    @Override
    public void onDestroy() {
        // Removing the last-posted runnable ends the chain, because each pending run is the only
        // thing that schedules the next one.
        Helper.removeOnMainThread(refresh);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout and view ids are resolved by name at runtime through Helper.getResId rather
        // than through generated resource constants.
        View view = inflater.inflate(Helper.getResId(getContext(), "layout", "ad_play_fragment_debug"), container, false);
        TextView placementView = view.findViewById(Helper.getResId(getContext(), "id", "ad_debug_placement"));
        placementView.setText("广告位：" + placement);

        ListView listView = view.findViewById(Helper.getResId(getContext(), "id", "ad_debug_listView"));
        // The adapter is stored in the field so that both the periodic task and the ad-opened
        // callback can call notifyDataSetChanged on it.
        adapter = new PlacementAdapter(getContext(), names);
        listView.setAdapter(adapter);
        return view;
    }

    /**
     * Binds each token to a row that shows the token, its ready mark and a click handler that
     * shows the ad.
     */
    class PlacementAdapter extends BaseAdapter{
        private LayoutInflater inflater;
        private ArrayList<String> items;

        public PlacementAdapter(Context context, ArrayList<String> items) {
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
            // Every row reports id 0; nothing in this fragment relies on item ids.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PlayViewHolder holder = null;
            View view = convertView;
            // Standard view-holder reuse: a row is inflated and its child views are cached in the
            // tag only when no recycled view is offered. Otherwise the cached holder is read back
            // from the tag.
            if (convertView == null) {
                holder = new PlayViewHolder();
                view = inflater.inflate(getResIdOf("layout", "ad_play_fragment_debug_item"), null);
                holder.container = view.findViewById(getResIdOf("id", "ad_debug_layout"));
                holder.tokenView = view.findViewById(getResIdOf("id", "ad_debug_token"));
                holder.readyView = view.findViewById(getResIdOf("id", "ad_debug_ready"));
                view.setTag(holder);
            } else {
                holder = (PlayViewHolder)convertView.getTag();
            }

            final String token = getItemAt(position);
            holder.tokenView.setText(token);
            // Readiness is queried on every bind, so each redraw reflects the current AdManager
            // state.
            holder.readyView.setText((isReady(token) ? DebugConfig.SIGN_TRUE : DebugConfig.SIGN_FALSE));
            holder.readyView.setTextColor((isReady(token) ? DebugConfig.colorReady() : DebugConfig.colorNotReady()));
            // A new listener is set on each bind because a recycled row may now show a different
            // token.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Readiness is checked again at tap time, because the adapter may have been
                    // removed or become invalid since the row was drawn.
                    final AdAdapterBase ad = AdManager.getInstance().getAdapter(token);
                    if (ad != null && ad.isValid()) {
                        ad.setListener(new AdapterListener() {
                            @Override
                            public void onAdOpened() {
                                AdLogger.info(token + " onDebugAdOpened");
                                // Removing the token once the ad opens makes isReady false for it.
                                // The redraw is posted to the main thread because list updates
                                // must happen there.
                                AdManager.getInstance().remove(token);

                                Helper.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            }

                            @Override
                            public void onAdClosed() {
                                AdLogger.info(token + " onDebugAdClosed");
                                // Destroying the shown adapter on close releases it. Any throwable
                                // it raises is swallowed, so closing the ad never propagates an
                                // error.
                                if (ad != null) {
                                    try {
                                        ad.destroy();
                                    } catch (Throwable e) {
                                        // failures while releasing the debug ad are ignored
                                    }
                                }
                            }

                            @Override
                            public void onAdClicked() {
                                AdLogger.info(token + " onDebugAdClicked");
                            }

                            @Override
                            public void onAdRewarded() {
                                AdLogger.info(token + " onDebugAdRewarded");
                            }
                        });
                        // The ad is shown only after the listener is attached, so its open and
                        // close callbacks reach the handlers above.
                        ad.show();
                    } else {
                        // Tapping a row that is not ready only shows a short toast naming the
                        // token.
                        Toast.makeText(getContext(), token + " not ready", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            return view;
        }

        class PlayViewHolder{
            LinearLayout container;
            TextView tokenView;
            TextView readyView;
        }
    }
}
