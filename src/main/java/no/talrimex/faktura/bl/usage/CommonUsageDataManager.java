/*
 * Gathers one subscription's usage data through a chain of network operations and hands the caller
 * national, roaming and total views of it. execute stores the request parameters in fields, calls
 * OnStart and starts a subscription lookup. Each finished operation reaches the shared listener's
 * commandCompleted, which stores the response and starts the next operation: prepaid goes balance
 * then counters; other subscriptions go unbilled, outdated counters, then counters. The national
 * zone then fetches included quotas before excluded products, while other zones skip the quotas.
 * When the excluded products arrive, the collected data is filtered per area and passed to
 * OnSuccess; a failed or cancelled step goes to OnError or OnCancelled instead.
 */
package no.talrimex.faktura.bl.usage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import no.talrimex.faktura.data.AreaZoneType;
import no.talrimex.faktura.data.CounterType;
import no.talrimex.faktura.data.DataSource;
import no.talrimex.faktura.data.IncludedQuota_v2;
import no.talrimex.faktura.data.IncludedQuota_v2.QuotaType;
import no.talrimex.faktura.data.SubscriptionModel;
import no.talrimex.faktura.data.SubscriptionType;
import no.talrimex.faktura.data.mobileusage.Counter_v2;
import no.talrimex.faktura.data.mobileusage.Unbilled;
import no.talrimex.faktura.data.usage.UnbilledUsageRecord;
import no.talrimex.faktura.data.usage.UsageType;
import no.talrimex.faktura.network.framework.IOperationListener;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.network.framework.OperationController;
import no.talrimex.faktura.operation.GetIncludedQuotasOperation_v2;
import no.talrimex.faktura.operation.ProductsExcludedFromInventoryOperation;
import no.talrimex.faktura.operation.SubscriptionOperation;
import no.talrimex.faktura.operation.TelenorOperation;
import no.talrimex.faktura.operation.mobileusage.CountersOperation_v2;
import no.talrimex.faktura.operation.mobileusage.OutDatedCountersOperation;
import no.talrimex.faktura.operation.mobileusage.PrepaidBalanceOperation_v2;
import no.talrimex.faktura.operation.mobileusage.UnbilledOperation_v2;
import no.talrimex.faktura.operation.mobileusage.UnbilledOperation_v2.SUBSCRIPTION_PAYER_TYPE;
import no.talrimex.faktura.util.ClassUtil;

public class CommonUsageDataManager {
	/**
	 * Callback for one execute call; OnSuccess receives the national view, the roaming view and
	 * the full unbilled data as fetched.
	 */
	public interface OnCommonUsageDataListener {
		public void OnStart();
		public void OnError(Operation operation);
		public void OnCancelled();
		public void OnSuccess(SubscriptionModel aSubscription, Unbilled aUnbilledNational, Unbilled aUnbilledRoaming, Unbilled aUnbilledTotal, List<Long> excludedProducts, IncludedQuota_v2 mIncludedBandwidth);
	}
	/**
	 * The if block is empty on purpose, so a counter is kept only if it matches the zone and is
	 * not an EXTRA counter with no products. For ROAMING, a NATIONAL counter is removed, a ROAMING
	 * EXTRA counter with zero products is removed, and a ROAMING EXTRA counter with one product is
	 * kept.
	 */
	private static void removeUnnecesaryCounters(List<Counter_v2> duplicateCounters, AreaZoneType areaZoneType) {
		Iterator<Counter_v2> counterIt = duplicateCounters.iterator();
		while (counterIt.hasNext()) {
			Counter_v2 during = counterIt.next();
			if (during.areaZoneType.equals(areaZoneType) && !(during.counterType.equals(CounterType.EXTRA) && during.products.size()==0)) {
			} else {
				counterIt.remove();
			}
		}
	}
	/**
	 * Drops counters whose assigned value is null.
	 */
	private static void removeCountersWithoutAssignedValue(List<Counter_v2> counters) {
		Iterator<Counter_v2> counterIt = counters.iterator();
		while (counterIt.hasNext()) {
			Counter_v2 during = counterIt.next();
			if (during.assigned == null) {
				counterIt.remove();
			}
		}
	}
	/**
	 * Decides after the counters step whether included quotas are fetched.
	 */
	private AreaZoneType mAreaZoneType;
	/**
	 * True queues each operation on the controller; false runs it through executeCommand.
	 */
	private boolean mAsync = true;
	private DataSource mDataSource;
	private ArrayList<IncludedQuota_v2> mIncludedQuotas;
	/**
	 * Assigned only on the quota path; there it is the last BANDWIDTH quota found, or null.
	 */
	private IncludedQuota_v2 mIncludedBandwidth;
	/**
	 * Usage types whose quota is UNLIMITED; it is set on both paths before excluded products are
	 * fetched, so aggregation never sees it unset.
	 */
	private HashSet<UsageType> mUnlimitedUsageTypes;
	private List<Long> mExcludedProducts;
	private final Operation.OperationContext mOperationContext;
	private IOperationListener mOperationListener;
	private OnCommonUsageDataListener mOnCommonUsageDataListener;
	private String mMsisdn;
	private SubscriptionModel mSubscription;
	/**
	 * Filled from the balance or unbilled response; outdated and current counters are then added
	 * to this same object.
	 */
	private Unbilled mUnbilled;
	/**
	 * May arrive as null from the caller and is then resolved from the subscription.
	 */
	private SUBSCRIPTION_PAYER_TYPE mSubscriptionType;
	public CommonUsageDataManager(Operation.OperationContext aContext) {
			mOperationContext = aContext;
			onCreateInstance();
	}

	/**
	 * Initializing the {@link #mOperationListener}.
	 */
	private void onCreateInstance() {
		// One listener serves every operation this class starts, and commandCompleted picks the
		// next step from the type of the finished operation.
		mOperationListener = new IOperationListener() {
			public void commandStarted(Operation aCommand) {
				
			}
			
			@Override
			public void commandInProgress(Operation aCommand) {

			}
			
			@Override
			public void commandCompleted(Operation aCommand) {
				if (ClassUtil.isExactlyAClassOf(aCommand, SubscriptionOperation.class)) {
					handleSubsResponse((SubscriptionOperation)aCommand);
				} else if (ClassUtil.isExactlyAClassOf(aCommand, PrepaidBalanceOperation_v2.class)) {
					
					mUnbilled = ((PrepaidBalanceOperation_v2)aCommand).getResponse();
					
					// The prepaid path goes straight to counters with no outdated-counter request.
					startOperation(createCounterOperator());
				} else if (ClassUtil.isExactlyAClassOf(aCommand, UnbilledOperation_v2.class)) {
					mUnbilled = ((UnbilledOperation_v2)aCommand).getResponse();
					startOperation(createOutdatedCounterOperator());
				} else if (aCommand instanceof OutDatedCountersOperation){
					mUnbilled.outdated = ((OutDatedCountersOperation)aCommand).getResponse();
					startOperation(createCounterOperator());
				} else if (aCommand.getClass().equals(CountersOperation_v2.class)) {
					// Appends to any counters the earlier response already held.
					mUnbilled.counters.addAll( ((CountersOperation_v2)aCommand).getResponse() );
					//only fetch included quotas for national users.
					if (mAreaZoneType.equals(AreaZoneType.NATIONAL)) {
						startOperation(createIncludedQuotasOperation());
					} else {
						// Empty quota list and unlimited set keep the later contains lookups
						// working without quota data.
						mIncludedQuotas = new ArrayList<IncludedQuota_v2>();
						mUnlimitedUsageTypes = new HashSet<UsageType>();
						//getting products excluded from inventory for roaming users. 
						startOperation(createProductsExcludedFromInventoryOperation());
					}
				} else if (aCommand.getClass().equals(GetIncludedQuotasOperation_v2.class)) {
					mIncludedQuotas = ((GetIncludedQuotasOperation_v2)aCommand).getResponse();
					mUnlimitedUsageTypes = new HashSet<UsageType>();
					for(IncludedQuota_v2 quota : mIncludedQuotas) {
						if (quota.quotaType.equals(QuotaType.UNLIMITED)) {
							mUnlimitedUsageTypes.add(quota.type);
						}
					}
					mIncludedBandwidth = null;
					
					// If several BANDWIDTH quotas exist, the last one in the list wins.
					for(IncludedQuota_v2 quota : mIncludedQuotas) {
						if (quota.type.equals(UsageType.BANDWIDTH)) {
							mIncludedBandwidth = quota;
						}
					}
					
					startOperation(createProductsExcludedFromInventoryOperation());
				} else if (aCommand.getClass().equals(ProductsExcludedFromInventoryOperation.class)) {
					mExcludedProducts = ((ProductsExcludedFromInventoryOperation) aCommand).getResponse();
					aggreGateDataAndCallback();					
				}
				
			}
			
			@Override
			public void commandFailed(Operation aCommand) {
				// No next operation is started, so the chain stops at the failed step.
				mOnCommonUsageDataListener.OnError(aCommand);
			}
			
			@Override
			public void commandCancelled(Operation aCommand) {
				mOnCommonUsageDataListener.OnCancelled();
			}
			
			@Override
			public void commandQueued(Operation aCommand) {

			}
		};
	}
	

	/**
	 * aSubscriptionType may be null and is then derived from the subscription; every field set
	 * here is overwritten by each call.
	 */
	public void execute(DataSource aDataSource, String aMsisdn, SUBSCRIPTION_PAYER_TYPE aSubscriptionType, AreaZoneType theAreaZoneType, OnCommonUsageDataListener aListener, boolean aAsync) {
		
		mOnCommonUsageDataListener = aListener;
		mDataSource = aDataSource;
		mAreaZoneType = theAreaZoneType;
		mSubscriptionType = aSubscriptionType;
		mMsisdn = aMsisdn;
		mAsync = aAsync;
		
		// Called on the caller's thread before the first operation starts.
		mOnCommonUsageDataListener.OnStart();

		SubscriptionOperation sop = new SubscriptionOperation(
				mOperationContext, aMsisdn, mOperationListener);
		
		startOperation(sop);
	}
	
	/**
	 * Called when a SubscriptionOperation class is successfully completed.
	 * 
	 * @param aCommand
	 *            the operation.
	 */
	private void handleSubsResponse(SubscriptionOperation aCommand) {
		mSubscription = aCommand.getSubscription();
		
		// A null payer type becomes PRIVATE for split-usage subscriptions and ALL for the rest.
		if (mSubscriptionType == null) {
			if (mSubscription.hasSplitUsage) {
				mSubscriptionType = SUBSCRIPTION_PAYER_TYPE.PRIVATE;
			} else {
				mSubscriptionType = SUBSCRIPTION_PAYER_TYPE.ALL;
			}
		}
		
		startOperation(createUnbilledUsageOperation());
	}
	
	/**
	 * Starts an operation, queued when async, otherwise executed directly.
	 * 
	 * @param aOperation
	 *            Operation to start.
	 */
	private void startOperation(TelenorOperation aOperation) {
		// Every operation in the chain gets the same data source and MSISDN before it starts.
		aOperation.setDatasDataSource(mDataSource);
		aOperation.setMsisdn(mMsisdn);
		if (mAsync) {
			OperationController.getInstance().queueCommand(aOperation);
		} else {
			OperationController.getInstance().executeCommand(aOperation);
		}
	}
	
	
	private TelenorOperation createUnbilledUsageOperation() {
		// Prepaid subscriptions read a balance; others read unbilled usage for the resolved payer
		// type.
		return mSubscription.isPrepaid ? new PrepaidBalanceOperation_v2(
				mOperationContext, mOperationListener, null, mMsisdn)
				: new UnbilledOperation_v2(mOperationContext, mOperationListener,
						mSubscriptionType, true, mMsisdn, null);
	}
	
	private TelenorOperation createCounterOperator() {
		return new CountersOperation_v2(mOperationContext,mOperationListener, null);
	}
	
	private TelenorOperation createOutdatedCounterOperator() {
		return new OutDatedCountersOperation(mOperationContext, mOperationListener, null); 
	}
	
	private TelenorOperation createIncludedQuotasOperation() {
		return new GetIncludedQuotasOperation_v2(mOperationContext, mOperationListener);
	}
	
	private TelenorOperation createProductsExcludedFromInventoryOperation() {
		return new ProductsExcludedFromInventoryOperation(mOperationContext, mOperationListener);
	}
	
	private void aggreGateDataAndCallback() {
		Unbilled nat = aggregateUnbilledForArea(AreaZoneType.NATIONAL, mUnbilled, mSubscription, mUnlimitedUsageTypes); 
		Unbilled roaming = aggregateUnbilledForArea(AreaZoneType.ROAMING, mUnbilled, mSubscription, mUnlimitedUsageTypes); 
		
		mOnCommonUsageDataListener.OnSuccess(mSubscription, nat, roaming, mUnbilled, mExcludedProducts, mIncludedBandwidth);
	}
	/**
	 * Builds one area's view on a new Unbilled made from the total, by filtering records and
	 * counters in a fixed order.
	 */
	private Unbilled aggregateUnbilledForArea(AreaZoneType aAreaZoneType, Unbilled aTotalUnbilled, SubscriptionModel aSubscription, HashSet<UsageType> aUnlimitedUsageTypes) {
		/*
		 * For roaming, the amount is recalculated from the roaming UnbilledUsageRecord data.
		 */
		Unbilled unbilledForArea = new Unbilled(aTotalUnbilled);
		
		// Only roaming recalculates the amount, as the sum of roaming records: NATIONAL 100,
		// ROAMING 30 and ROAMING 20 give 50. National keeps the total amount.
		if (aAreaZoneType.equals(AreaZoneType.ROAMING)) {
			unbilledForArea.amount = 0;
			for (UnbilledUsageRecord unbilledUsageRecord : unbilledForArea.unbilledUsageRecords) {
				if (unbilledUsageRecord.areaZoneType.equals(AreaZoneType.ROAMING)) {
					unbilledForArea.amount += unbilledUsageRecord.amount;
				}
			}
		}
		
		removeUnnecesaryCounters(unbilledForArea.counters, aAreaZoneType);
		removeUnnecesaryCounters(unbilledForArea.outdated, aAreaZoneType);
		// Zone filtering runs first; then counters with no assigned value are dropped.
		removeCountersWithoutAssignedValue(unbilledForArea.counters);
		removeCountersWithoutAssignedValue(unbilledForArea.outdated);
		for (Iterator<Counter_v2> it = unbilledForArea.counters.iterator(); it.hasNext();) {
			Counter_v2 during = it.next();
			// Only EXTRA counters get a price calculated, for current and outdated lists alike.
			if (during.counterType.equals(CounterType.EXTRA)) {
				CounterUtils.calculateAndInitPrice(during);
			}
		}
		for (Iterator<Counter_v2> it = unbilledForArea.outdated.iterator(); it.hasNext();) {
			Counter_v2 during = it.next();
			if (during.counterType.equals(CounterType.EXTRA)) {
				CounterUtils.calculateAndInitPrice(during);
			}
		}
		// Records from other zones are removed before the unlimited check, so only this area's
		// records are flagged.
		for(Iterator<UnbilledUsageRecord> it = unbilledForArea.unbilledUsageRecords.iterator(); it.hasNext();) {
			UnbilledUsageRecord during = it.next();
			if (!during.areaZoneType.equals(aAreaZoneType)) {
				it.remove();
			}
		}
		for(Iterator<UnbilledUsageRecord> it = unbilledForArea.unbilledUsageRecords.iterator(); it.hasNext();) {
			UnbilledUsageRecord during = it.next();
			// A record's first usage type is used, so every record needs at least one. With an
			// UNLIMITED SMS quota, the SMS record is flagged unlimited and the
			// INCLUDED_IN_SUBSCRIPTION SMS counter is removed, while an EXTRA SMS counter stays.
			if (aUnlimitedUsageTypes.contains(during.usageTypes.get(0))) {
				during.isUnlimited = true;
				for (Iterator<Counter_v2> it2 = unbilledForArea.counters.iterator(); it2.hasNext();) {
					Counter_v2 during2 = it2.next();
					if (during2.usageType.equals(during.usageTypes.get(0)) && during2.counterType.equals(CounterType.INCLUDED_IN_SUBSCRIPTION)) {
						it2.remove();
					}
				}
			}
		}
		
		for(Iterator<UnbilledUsageRecord> it = unbilledForArea.unbilledUsageRecords.iterator(); it.hasNext();) {
			UnbilledUsageRecord during = it.next();
			// OTHER records with zero amount, events, duration and volume are dropped.
			if (during.usageTypes.get(0).equals(UsageType.OTHER) && during.amount == 0 && during.events == 0 && during.duration == 0 && during.volume == 0) {
				it.remove();
			}
		}
		for(Iterator<Counter_v2> it = unbilledForArea.counters.iterator(); it.hasNext();) {
			Counter_v2 during = it.next();
			// OTHER counters with no price and nothing consumed are dropped.
			if (during.usageType.equals(UsageType.OTHER) && during.price == 0 && during.consumed == 0) {
				it.remove();
			}
		}
		
		
		// Mobile broadband subscriptions keep only DATA, SMS and MMS records and counters.
		if (SubscriptionType.MBB.equals(aSubscription.subscriptionType)) {
			Iterator<UnbilledUsageRecord> unIt = unbilledForArea.unbilledUsageRecords.iterator();
			while (unIt.hasNext()) {
				UnbilledUsageRecord during = unIt.next();
				if (!during.usageTypes.get(0).equals(UsageType.DATA)
						&& !during.usageTypes.get(0).equals(UsageType.SMS)
						&& !during.usageTypes.get(0).equals(UsageType.MMS)) {
					unIt.remove();
				}
			}
			Iterator<Counter_v2> counterIt = unbilledForArea.counters.iterator();
			while (counterIt.hasNext()) {
				Counter_v2 during = counterIt.next();
				if (!during.usageType.equals(UsageType.DATA)
						&& !during.usageType.equals(UsageType.SMS)
						&& !during.usageType.equals(UsageType.MMS)) {
					counterIt.remove();
				}
			}
		}
		
		// Runs last, on the counters left after all the filters above.
		CounterUtils.removePayAsYouGoDataCountersIfThereIsAnyOtherDataCounter(unbilledForArea.counters);
		
		return unbilledForArea;
	}
}
