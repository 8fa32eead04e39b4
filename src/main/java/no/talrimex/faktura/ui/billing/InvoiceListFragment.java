/*
 * Shows the current user's invoices as a list with a web-drawn amount graph and a sales tip on
 * top, and switches between progress, empty and content states. onCreateView binds views, then
 * starts a tip load and an invoice load. The invoice listener filters the response, draws the
 * graph, groups invoices into unpaid-then-paid order and binds an adapter with group headers.
 * mInvoices is shared state: the adapter, click handler and header displayer all read this same
 * list. onResume repeats both loads when AppUtil.isCacheMadeOlder returns true.
 */
package no.talrimex.faktura.ui.billing;

import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import no.talrimex.faktura.R;
import no.talrimex.faktura.TelenorApplication;
import no.talrimex.faktura.bl.billing.InvoiceManager;
import no.talrimex.faktura.bl.salestip.SalesTipManager;
import no.talrimex.faktura.bl.salestip.SalesTipTrackingService;
import no.talrimex.faktura.bl.tracking.omniture.OmnitureManager;
import no.talrimex.faktura.data.invoice.Invoice;
import no.talrimex.faktura.data.salestip.SalesTip;
import no.talrimex.faktura.network.framework.AppUtil;
import no.talrimex.faktura.network.framework.IOperationListener;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.network.framework.SimpleOperationListener;
import no.talrimex.faktura.operation.invoice.MobileInvoiceListOperation;
import no.talrimex.faktura.ui.BOAdapter;
import no.talrimex.faktura.ui.UiHelper;
import no.talrimex.faktura.ui.common.BaseActivity;
import no.talrimex.faktura.ui.salestips.SalesTipInflater;
import no.talrimex.faktura.ui.view.GraphWebView;
import no.talrimex.faktura.util.ActionBarStyler;
import no.talrimex.faktura.util.DateRangeFormatter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvoiceListFragment extends Fragment {

	private View mRootView;
	private LinearLayout mContent;
	private ViewGroup mNoInvoices;
	private TextView mNoInvoiceTitle;
	private TextView mNoInvoiceDescription;
	private ProgressBar mProgress;
	private ListView mInvoiceList;
	/**
	 * Inflated on its own and added as the list's header view, so it scrolls with the invoices and
	 * shifts every item position by one.
	 */
	private LinearLayout mGraphContainerView;
	private FrameLayout mSalesTipContainer;
	private WebView mGraphWebView;
	/**
	 * Invoices after zero-amount and payer filtering, reordered unpaid first; the adapter, click
	 * handler and header logic all use this one list.
	 */
	private List<Invoice> mInvoices;

	// to handle header display
	private BOAdapter<Invoice> mInvoiceListAdapter;
	// to store invoice status
	private HashMap<Invoice, Invoice.InvoiceStatus> mInvoicesStatus;

	private IOperationListener mMobileInvoiceListener;

	/**
	 * Most recently loaded tip, kept so presentation tracking can still run when invoices arrive
	 * after the tip.
	 */
	private SalesTip mSalestTip;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_invoice_list, null);

		ActionBarStyler.setCustomTitle(((BaseActivity) getActivity()).getSupportActionBar(), getString(R.string.invoice_list_screen_title).toUpperCase());

		// Views must be bound before loadTip, whose success callback writes into
		// mSalesTipContainer, and before any listener touches mProgress or the list.
		initViews();

		loadTip();
		
		setViewListeners();

		// The listener field has to exist before startMobileInvoiceOperation passes it to the
		// operation.
		createMobileInvoicesListener();

		startMobileInvoiceOperation();

		return mRootView;
	}

	private void initViews() {
		mContent = (LinearLayout) mRootView.findViewById(R.id.invoice_list_content);
		mNoInvoices = (ViewGroup) mRootView.findViewById(R.id.invoice_list_no_invoice_container);
		mNoInvoiceTitle = (TextView) mRootView.findViewById(R.id.invoice_list_no_invoice_title);
		mNoInvoiceDescription = (TextView) mRootView.findViewById(R.id.invoice_list_no_invoice_description);
		mProgress = (ProgressBar) mRootView.findViewById(R.id.invoice_list_progress);
		mProgress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.text_light), PorterDuff.Mode.SRC_IN);
		mInvoiceList = (ListView) mRootView.findViewById(R.id.invoice_list_listview);

		mGraphContainerView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.webview_invoice_graph, null);
		mGraphWebView = (GraphWebView) mGraphContainerView.findViewById(R.id.invoice_graph_webview);
		mSalesTipContainer = (FrameLayout) mGraphContainerView.findViewById(R.id.sales_tip_container);
		
		// The header is added before any adapter is set; older ListView versions require that
		// order.
		mInvoiceList.addHeaderView(mGraphContainerView);
	}
	
	/**
	 * Requests a random tip for the invoice page; a failure leaves the container as it was.
	 */
	private void loadTip() {
		SalesTipManager.getInstance().getRandomTip(SalesTip.PAGE_NAME.INVOICE, 
				new Operation.OperationContext(getActivity(), this), new SalesTipManager.SalesTipLoadListener() {
					
					@Override
					public void onSuccess(SalesTip tip) {
						// Clears any earlier tip so a reload from onResume replaces it rather than
						// stacking layouts.
						mSalesTipContainer.removeAllViews();
						View layout = SalesTipInflater.inflateInvoiceLayout(getActivity(), tip);
						mSalesTipContainer.addView(layout);
						mSalestTip = tip;
						
						// Tip and invoice loads can finish in either order, and both callbacks
						// call this, so tracking can run once both a tip and some invoices are
						// present.
						trackTipPresentedIfNeeded();
					}
					
					@Override
					public void onFailed(Operation failedOperation) {
						
					}
				});
	}
	
	/**
	 * Reports the tip as presented only when a tip is loaded and the invoice list is non-empty;
	 * commandCompleted calls it before the payer filter, so invoices the user does not pay still
	 * count.
	 */
	private void trackTipPresentedIfNeeded() {
		if(mSalestTip == null) {
			return;
		}
		
		if(mInvoices != null && mInvoices.size() > 0) {
			SalesTipTrackingService.startTipTracking(getActivity(),
					mSalestTip, SalesTipTrackingService.TrackType.PRESENTED);
		}
	}

	private void setViewListeners() {
		setInvoiceListListener();
	}

	private void setInvoiceListListener() {
		mInvoiceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The list has the graph container as its header view, so adapter positions are
				// shifted by one; subtract it to index into mInvoices. A tap on the header itself
				// gives position 0 and is ignored.
				if (position < 1) {
					return;
				}
				Invoice invoice = mInvoices.get(position - 1);
				InvoiceDetailActivity.startActivity(getActivity(), invoice);
			}
		});
	}

	private void showContent() {
		mProgress.setVisibility(View.INVISIBLE);
		mNoInvoices.setVisibility(View.INVISIBLE);
		mContent.setVisibility(View.VISIBLE);
	}

	private void showProgress() {
		mProgress.setVisibility(View.VISIBLE);
		mNoInvoices.setVisibility(View.INVISIBLE);
		mContent.setVisibility(View.INVISIBLE);
	}

	private void showNoInvoices(boolean showPermissionDisclaimer) {
		mProgress.setVisibility(View.INVISIBLE);
		mNoInvoices.setVisibility(View.VISIBLE);
		
		// The description appears only when invoices existed but none are paid by this user.
		mNoInvoiceDescription.setVisibility(showPermissionDisclaimer ? View.VISIBLE : View.GONE);
		
		mContent.setVisibility(View.INVISIBLE);
	}

	/**
	 * Each call starts a fresh operation bound to this fragment and reuses the single listener.
	 */
	private void startMobileInvoiceOperation() {
		InvoiceManager.getInstance().getInvoices(new Operation.OperationContext(getActivity(), this),
				mMobileInvoiceListener).execute();
	}

	private void createMobileInvoicesListener() {
		mMobileInvoiceListener = new SimpleOperationListener() {
			@Override
			public void commandFailed(Operation command) {

				// Checks run in order: the operation's own error message wins, then a message
				// containing "logged_out" shows the timed-out text, then any non-network error
				// gets the generic text; network errors show no dialog here.
				String mmsg = command.getOperationException().getMessage();
				Exception e = command.getOperationException();
				if (command.getErrorMessage() != null) {
					AppUtil.showAlertDialog(getActivity(), command.getErrorMessage(), null);
				}
				else if (!TextUtils.isEmpty(mmsg) && mmsg.contains("logged_out")) {
					AppUtil.showAlertDialog(getActivity(),
							getString(R.string.network_error_timed_out_popup_message), null);
				}
				else if (!AppUtil.isThisNetworkError(e)) {
					AppUtil.showAlertDialog(getActivity(), getString(R.string.common_unknown_error), null);
				}
				// Only the spinner is hidden; the content and empty views keep whatever visibility
				// they had.
				mProgress.setVisibility(View.INVISIBLE);
			}

			@Override
			public void commandCompleted(Operation command) {

				// The fully qualified name picks the business-layer InvoiceUtils, not the class of
				// the same name in this package.
				mInvoices = no.talrimex.faktura.bl.billing.InvoiceUtils.removeZeroInvoices(((MobileInvoiceListOperation) command).getResponse());
				trackTipPresentedIfNeeded();
				if (mInvoices == null) {
					showNoInvoices(false);
				}
				else {
					// Recorded before payer filtering to tell an empty response from one where
					// every invoice has another payer. An empty response shows the plain empty
					// state, while three invoices all with getmUserIsPayer false show it with the
					// description.
					boolean isOriginalEmpty = mInvoices.isEmpty();
					removeInvoicesThatAreNotPaidByCurrentUser();
					if (mInvoices.isEmpty()) {
						if(isOriginalEmpty) {
							showNoInvoices(false);	
						} else {
							showNoInvoices(true);
						}
					}
					else {
						// loadGraph runs before sortInvoicesByStatus, so the graph uses the
						// filtered response order, not the unpaid-first order.
						loadGraph();
						// Sorting must come before the adapter and header displayer, which both
						// read mInvoices and mInvoicesStatus.
						sortInvoicesByStatus();
						setInvoiceListAdapter();
						setListHeaderView();
						showContent();
					}
				}
			}

			@Override
			public void commandCancelled(Operation command) {

				mProgress.setVisibility(View.INVISIBLE);
			}
		};
	}

	/**
	 * Mutates mInvoices in place, so the list returned by removeZeroInvoices itself loses the
	 * entries the user does not pay.
	 */
	private void removeInvoicesThatAreNotPaidByCurrentUser() {
		// Make list copy so we loop through it at the same time as removing
		// elements from the original list:
		List<Invoice> clearedInvoices = new LinkedList<Invoice>();
		clearedInvoices.addAll(mInvoices);
		for (Invoice invoice : clearedInvoices) {
			if (!invoice.getmUserIsPayer()) {
				mInvoices.remove(invoice);
			}
		}
	}

	/**
	 * Stable partition in which each group keeps its incoming order. OVERDUE, PARTIALLY_PAID and
	 * UNRESOLVED join the UNPAID group; UNKNOWN_STATUS and any other status join PAID. The map
	 * stores only the group, not the real status, so it holds just two values. Example: [PAID a,
	 * OVERDUE b, UNPAID c] becomes [b, c, a].
	 */
	private void sortInvoicesByStatus() {
		mInvoicesStatus = new HashMap<Invoice, Invoice.InvoiceStatus>();

		LinkedList<Invoice> paidInvoices = new LinkedList<Invoice>();
		LinkedList<Invoice> unpaidInvoices = new LinkedList<Invoice>();

		// sort all invoices in two lists and store their status
		for (Invoice invoice : mInvoices) {
			if (invoice.getStatus() == Invoice.InvoiceStatus.PAID) {
				paidInvoices.add(invoice);
				mInvoicesStatus.put(invoice, Invoice.InvoiceStatus.PAID);
			}
			else if (invoice.getStatus() == Invoice.InvoiceStatus.UNPAID) {
				unpaidInvoices.add(invoice);
				mInvoicesStatus.put(invoice, Invoice.InvoiceStatus.UNPAID);
			}
			else if (invoice.getStatus() == Invoice.InvoiceStatus.OVERDUE) {
                unpaidInvoices.add(invoice);
                mInvoicesStatus.put(invoice, Invoice.InvoiceStatus.UNPAID);
            }else if (invoice.getStatus() == Invoice.InvoiceStatus.PARTIALLY_PAID) {
				unpaidInvoices.add(invoice);
				mInvoicesStatus.put(invoice, Invoice.InvoiceStatus.UNPAID);
			}
			else if (invoice.getStatus() == Invoice.InvoiceStatus.UNRESOLVED) {
				unpaidInvoices.add(invoice);
				mInvoicesStatus.put(invoice, Invoice.InvoiceStatus.UNPAID);
			}
			else if (invoice.getStatus() == Invoice.InvoiceStatus.UNKNOWN_STATUS) {
				paidInvoices.add(invoice);
                mInvoicesStatus.put(invoice, Invoice.InvoiceStatus.PAID);
			}
			else {
				paidInvoices.add(invoice);
				mInvoicesStatus.put(invoice, Invoice.InvoiceStatus.PAID);
			}
		}

		// clear the original list and add unpaid list first
		mInvoices.clear();
		mInvoices.addAll(unpaidInvoices);
		// then paid list
		mInvoices.addAll(paidInvoices);
	}

	private void setInvoiceListAdapter() {
		mInvoiceListAdapter = new BOAdapter<Invoice>(getActivity(), this, mInvoices, R.layout.list_item_invoice) {

			@Override
			protected void getItemDisplayed(View view, Invoice item, int index) {

				TextView date = (TextView) view.findViewById(R.id.invoice_item_date);
				LinearLayout overdueContainer = (LinearLayout) view.findViewById(R.id.invoice_item_overdue_container);
				TextView overdue = (TextView) view.findViewById(R.id.invoice_item_overdue);
				TextView amount = (TextView) view.findViewById(R.id.invoice_item_amount);

				// A new formatter is built each time a row is bound.
				DateRangeFormatter formatter = new DateRangeFormatter.Builder().setCapitalize(true)
						.setShortMonthNames(true).build();
				date.setText(formatter.format(item.getDueDate()));

				if (item.getStatus() == Invoice.InvoiceStatus.OVERDUE) {
					// Overdue rows show a day count; any count of 1 or less uses the singular
					// string, e.g. 0.5 days rounds up to 1 day.
					int overdueDays = getOverdueDays(item);
					overdueContainer.setVisibility(View.VISIBLE);
					
					if (overdueDays > 1) {
						overdue.setText(overdueDays + " " + getString(R.string.invoice_list_overdue_days));
					}
					else {
						overdue.setText(overdueDays + " " + getString(R.string.invoice_list_overdue_day));
					}
				}
				else {
					// INVISIBLE keeps the container's space in the row layout.
					overdueContainer.setVisibility(View.INVISIBLE);
					overdue.setText("");
				}

				if (item.getmUserIsPayer()) {
					amount.setText(UiHelper.NumberFormat.formatPrice(item.getmTotalPendingAmount()));
				}
			}
		};

		mInvoiceList.setAdapter(mInvoiceListAdapter);
	}

	/**
	 * Counts days past the new due date when one is set, else past the original due date, rounding
	 * any part day up. For example, 36 hours late is 1.5 days and returns 2.
	 */
	private int getOverdueDays(Invoice invoice) {
		long differenceInMillis;
		if (invoice.getmNewDueDate() == null) {
			differenceInMillis = Calendar.getInstance().getTimeInMillis() - invoice.getDueDate().getTimeInMillis();
		}
		else {
			differenceInMillis = Calendar.getInstance().getTimeInMillis() - invoice.getmNewDueDate().getTimeInMillis();
		}

		double days = ((differenceInMillis / 1000.0 / 60 / 60 / 24));
		return (int) Math.ceil(days);
	}

	private void setListHeaderView() {
		mInvoiceListAdapter.setGroupHeaderDisplayer(new BOAdapter.GroupHeaderDisplayer<Invoice>() {

			@Override
			public int getHeaderLayoutId() {

				return R.layout.list_header_invoice;
			}

			// Compares grouped statuses from mInvoicesStatus, so a header appears only where the
			// list moves from the unpaid group to the paid group. For [OVERDUE, UNPAID, PAID],
			// headers show at index 0 and 2.
			@Override
			public boolean isHeaderDisplayed(Invoice item, int index) {
				// header is shown when its the first record or when previous
				// record has different status than the current record

				return ((index == 0) || (mInvoicesStatus.get(mInvoices.get(index - 1)) != mInvoicesStatus
						.get(mInvoices.get(index))));
			}

			@Override
			public void getHeaderDisplayed(View header, Invoice item, int index) {

				TextView status = (TextView) header.findViewById(R.id.header_invoice_status);

				// The label is chosen from the invoice's real status, not its grouped one.
				if (item.getStatus() == Invoice.InvoiceStatus.PAID) {
					status.setText(getString(R.string.invoice_status_paid));
				}
				else {
					status.setText(getString(R.string.invoice_status_unpaid));
				}
			}
		});
	}

	private void loadGraph() {
		mGraphWebView.getSettings().setSupportZoom(false);
		mGraphWebView.getSettings().setJavaScriptEnabled(true);
		mGraphWebView.getSettings().setLoadWithOverviewMode(true);
		mGraphWebView.getSettings().setUseWideViewPort(false);
		mGraphWebView.getSettings().setDomStorageEnabled(true);

		mGraphWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// This call inject JavaScript into the page which just finished
				// loading.

				super.onPageFinished(view, url);
				// Finished pages whose URL contains "blank" skip the redraw; any other page gets
				// its reDraw function invoked.
				if (!url.contains("blank")) {
					mGraphWebView.loadUrl("javascript:reDraw()");
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});

		mGraphWebView.setWebChromeClient(new WebChromeClient());

		// These file-URL access settings exist only from Jelly Bean on and let the asset page
		// reach other file URLs.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			mGraphWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
			mGraphWebView.getSettings().setAllowFileAccessFromFileURLs(true);
		}

		String url = "file:///android_asset/graph/graph.html";
		String s = createInvoiceGraphDataInJson();
		String encodedParams;
		try {
			encodedParams = URLEncoder.encode(s, "UTF-8");
			// The graph data travels as URL-encoded JSON in the query string, with isDjuice sent
			// as 1 or 0.
			url = url + "?data=" + encodedParams + "&isDjuice="
					+ URLEncoder.encode("" + (TelenorApplication.isDjuice() ? 1 : 0), "UTF-8");
			mGraphWebView.loadUrl(url);
		}
		catch (UnsupportedEncodingException e) {

			// If the encoding is unavailable, the graph is hidden rather than loaded without data.
			mGraphWebView.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds {"points":[[1,amount],...],"labels":[[1,"MON"],...]} from mInvoices in reverse order,
	 * with x values starting at 1. With invoices A, B, C the points are [1,C], [2,B], [3,A].
	 */
	private String createInvoiceGraphDataInJson() {
		String s = "";
		try {
			LinkedList<Invoice> sortedInvoiceList = new LinkedList<Invoice>();
			sortedInvoiceList.addAll(mInvoices);
			Collections.reverse(sortedInvoiceList);

			JSONArray points = new JSONArray();
			JSONArray labels = new JSONArray();
			for (int i = 0; i < sortedInvoiceList.size(); i++) {
				Invoice currentInvoice = sortedInvoiceList.get(i);
				JSONArray currentPoint = new JSONArray();
				JSONArray currentLabel = new JSONArray();

				currentPoint.put(i + 1);
				currentPoint.put(currentInvoice.getmTotalPendingAmount());

				currentLabel.put(i + 1);
				String month = "";
				try {
					// The month abbreviation uses the default locale; a formatting failure leaves
					// the label empty.
					SimpleDateFormat newFormat = new SimpleDateFormat("MMM");
					month = newFormat.format(currentInvoice.getDueDate().getTimeInMillis());
				}
				catch (Exception e) {
				}
				// strip dots from abbreviated month names
				month = month.replace(".", "");
				currentLabel.put(month.toUpperCase());

				// Add to the final JSONArrays:
				points.put(currentPoint);
				labels.put(currentLabel);
			}
			JSONObject graph = new JSONObject();
			graph.put("points", points);
			graph.put("labels", labels);
			s = graph.toString();
		}
		catch (JSONException e) {
			// On a JSON failure the graph is hidden and an empty string is returned.
			mGraphWebView.setVisibility(View.GONE);
		}

		return s;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reloads only when AppUtil.isCacheMadeOlder is true for this fragment; the progress state
		// hides the old list meanwhile.
		if (AppUtil.isCacheMadeOlder(this)) {
			showProgress();
			
			loadTip();
			startMobileInvoiceOperation();
		}

		// The tracking state is sent on every resume, whether or not data reloads.
		OmnitureManager.getStateBuilder()
				.setName(R.string.tracking_state_billing_overview).removeCurrentSubscription().build().send();
	}

}
