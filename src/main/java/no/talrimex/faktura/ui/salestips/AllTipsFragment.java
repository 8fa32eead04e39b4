/*
 * Shows every sales tip of the user in a list and reports each tip as presented the first time a
 * row for it is built. The view is inflated, the title set and the load started in onCreateView.
 * The load's success callback replaces mTips, refreshes the adapter, toggles the empty view and
 * resets the count of new tips. The adapter builds a fresh tip view for each row and consults the
 * mPresentedTipIds set before starting presentation tracking.
 */
package no.talrimex.faktura.ui.salestips;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import no.talrimex.faktura.R;
import no.talrimex.faktura.bl.salestip.SalesTipManager;
import no.talrimex.faktura.bl.salestip.SalesTipTrackingService;
import no.talrimex.faktura.data.salestip.SalesTip;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.ui.common.BaseActivity;
import no.talrimex.faktura.ui.view.salestip.ListItemTipView;
import no.talrimex.faktura.util.ActionBarStyler;
import no.talrimex.faktura.util.OperationExceptionHandler;

/**
 * Lists all sales tips of the user; each tip is tracked as presented the first time its row is shown.
 */
public class AllTipsFragment extends Fragment {

    private ListView mListView;
    private ProgressBar mProgress;
    private TextView mEmptyView;

    private List<SalesTip> mTips = new ArrayList<SalesTip>();
    /**
     * Ids whose presentation tracking has already started. As a field it lasts as long as this
     * fragment instance, so a tip scrolled back into view, or shown again after the view is
     * recreated, is not tracked twice.
     */
    private Set<String> mPresentedTipIds = new HashSet<String>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_all_tips, container, false);

        // The cast requires the host activity to be a BaseActivity; any other host throws a
        // ClassCastException here.
        ActionBarStyler.setCustomTitle(((BaseActivity) getActivity()).getSupportActionBar(), getString(R.string.tips_all_screen_title).toUpperCase());

        mListView = (ListView) rootView.findViewById(R.id.all_tips_list);
        mProgress = (ProgressBar) rootView.findViewById(R.id.all_tips_progress);
        mEmptyView = (TextView) rootView.findViewById(R.id.all_tips_empty);
        // The adapter starts out empty and is filled once loadTips succeeds.
        mListView.setAdapter(mAdapter);

        // Runs on every onCreateView, so a recreated view reloads its tips.
        loadTips();

        return rootView;
    }

    private void loadTips() {
        mProgress.setVisibility(View.VISIBLE);
        // The empty view is hidden during the load, so it cannot show before the answer arrives.
        mEmptyView.setVisibility(View.GONE);
        SalesTipManager.getInstance().getAllTips(SalesTip.PAGE_NAME.WE_RECOMMEND,
                new Operation.OperationContext(getActivity(), this), new SalesTipManager.SalesTipListLoadListener() {

                    @Override
                    public void onSuccess(List<SalesTip> tips) {
                        mProgress.setVisibility(View.GONE);
                        // The tips are copied into a new list, so the adapter reads its own list
                        // rather than the one passed in.
                        mTips = new ArrayList<SalesTip>(tips);
                        mAdapter.notifyDataSetChanged();
                        // The empty view appears only when zero tips come back.
                        mEmptyView.setVisibility(mTips.isEmpty() ? View.VISIBLE : View.GONE);
                        // All tips are seen here, so none of them counts as new any more
                        SalesTipManager.getInstance().resetNewSalesTipCount();
                    }

                    @Override
                    public void onFailed(Operation command) {
                        mProgress.setVisibility(View.GONE);
                        // On failure the empty view is shown too, since no tips can be listed.
                        mEmptyView.setVisibility(View.VISIBLE);
                        new OperationExceptionHandler(getActivity()).handle(command, null);
                    }
                });
    }

    private final BaseAdapter mAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return mTips.size();
        }

        @Override
        public SalesTip getItem(int position) {
            return mTips.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new view per row: a tip view keeps state of the tip it was bound to
            SalesTip tip = getItem(position);
            ListItemTipView tipView = new ListItemTipView(getActivity());
            tipView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT));
            tipView.setTip(tip, SalesTipAdapter.STYLE.WHITE);

            // Set.add returns false for an id that is already present, so each id is tracked once,
            // even if the list holds the same id more than once.
            if (mPresentedTipIds.add(tip.salesTipId)) {
                SalesTipTrackingService.startTipTracking(getActivity(), tip, SalesTipTrackingService.TrackType.PRESENTED);
            }
            return tipView;
        }
    };
}
