/*
 * Loads everything the subscription detail screen shows for one MSISDN by queueing network
 * operations whose listeners write into a shared Result. setMsisdn must be called before the queue
 * is initialised, because the subscription and SIM card operations read mMsisdn when they are
 * built. Five operations are appended up front. When the subscription operation completes, a price
 * operation is prepended for private subscriptions. When the SIM card operation completes, one
 * barring operation per card is prepended. Each listener casts the finished operation to its own
 * type before reading its result.
 */
package no.talrimex.faktura.ui.subscription;

import android.app.Activity;

import java.util.List;

import no.talrimex.faktura.data.SubscriptionModel;
import no.talrimex.faktura.data.customers.Customer;
import no.talrimex.faktura.data.mobilesubscription.SimCard;
import no.talrimex.faktura.data.mobilesubscription.SubscriptionPriceInfo;
import no.talrimex.faktura.data.mobilsubscriptionbarringservice.BarringStatus;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.operation.SubscriptionOperation;
import no.talrimex.faktura.operation.mobilesubscription.OwnerDetailOperation;
import no.talrimex.faktura.operation.mobilesubscription.PayerDetailOperation;
import no.talrimex.faktura.operation.mobilesubscription.SimcardsOperation;
import no.talrimex.faktura.operation.mobilesubscription.SubscriptionPricesOperation;
import no.talrimex.faktura.operation.mobilesubscription.UserDetailOperation;
import no.talrimex.faktura.operation.mobilesubscriptionbarringservice.BarringOperation;
import no.talrimex.faktura.util.ErrorCodeContent;
import no.talrimex.faktura.util.OperationSequenceLoader;

/**
 * Loader and OperationSequenceLoader for loading subscription details
 */
public class SubscriptionDetailLoader extends OperationSequenceLoader<SubscriptionDetailLoader.Result> {

	/**
	 * Ids for the two operations whose completion queues follow-up work in onOperationCompleted;
	 * the user, owner and payer operations are wrapped without an id.
	 */
	public static final int OPERATION_ID_SUBSCRIPTION = 2;
	public static final int OPERATION_ID_SIMCARDS = 3;

	/**
	 * Filled field by field by the operation listeners. subscriptionPriceInfo stays null unless
	 * the subscription is private, and barring status is stored on each SimCard in simCards rather
	 * than in a field here.
	 */
	public static class Result {
		public SubscriptionModel subscription;
		public List<SimCard> simCards;
		public Customer user;
		public Customer owner;
		public Customer payer;
		public SubscriptionPriceInfo subscriptionPriceInfo;
	}

	/**
	 * Read only when the queue is built, so changing it afterwards does not alter operations
	 * already created.
	 */
	private String mMsisdn;

	/**
	 * Constructor
	 *
	 * @param context - context to be used
	 * @param listener - listener for operation sequence loader events
	 */
	public SubscriptionDetailLoader(Activity context,
			OperationLoaderEventHandler listener) {
		super(context, listener);
	}

	/**
	 *
	 * @param msisdn - customer's msisdn
	 */
	public void setMsisdn(String msisdn) {
		this.mMsisdn = msisdn;
	}

	/**
	 * Constructor of result data structure
	 */
	@Override
	public Result newResult() {
		return new Result();
	}

	/**
	 * Inits operation queue according to the requirements - each operation command will be added
	 * together with listener, which will store results to data structure
	 */
	@Override
	protected void onInitOperationQueue(OperationQueue queue) {

		queue.append(new OperationWrapper(OPERATION_ID_SUBSCRIPTION, (new SubscriptionOperation(
				mContext,  mMsisdn, new OperationSequenceListener() {
					@Override
					public void saveResult(Operation command) {
						getResult().subscription = ((SubscriptionOperation) command)
								.getSubscription();
					}
				}))));

		queue.append(new OperationWrapper(OPERATION_ID_SIMCARDS, (new SimcardsOperation(mContext, mMsisdn,
				new OperationSequenceListener() {
					@Override
					public void saveResult(Operation command) {
						getResult().simCards = ((SimcardsOperation) command).getResult();
					}
				}))));
		// User, owner and payer details are given no msisdn and no id; their listeners only store
		// results.
		queue.append(
				new OperationWrapper(new UserDetailOperation(mContext,
						new OperationSequenceListener() {
					@Override
					public void saveResult(Operation command) {
						getResult().user = ((UserDetailOperation) command)
								.getResult();
					};
				})));

		queue.append(
				new OperationWrapper(new OwnerDetailOperation(mContext,
						new OperationSequenceListener() {
					@Override
					public void saveResult(Operation command) {
						getResult().owner = ((OwnerDetailOperation) command)
								.getResult();
					};
				})));

		queue.append(
				new OperationWrapper(new PayerDetailOperation(mContext,
						new OperationSequenceListener() {
					@Override
					public void saveResult(Operation command) {
						getResult().payer= ((PayerDetailOperation) command)
								.getResult();
					};
				})));

	}

	/**
	 * Prepend another operation after completion of another one according to requirements
	 */
	@Override
	protected void onOperationCompleted(int operationId, OperationQueue queue) {

		switch (operationId) {
		case OPERATION_ID_SUBSCRIPTION:
			// Price info is fetched only for private subscriptions and is prepended, so it sits at
			// the front of the queue ahead of the operations still waiting.
			if (getResult().subscription.isPrivate) {
				queue.prepend(new OperationWrapper(new SubscriptionPricesOperation(mContext,
						new OperationSequenceListener() {
							@Override
							public void saveResult(Operation command) {
								getResult().subscriptionPriceInfo = ((SubscriptionPricesOperation) command)
								.getResult();
							}
						})));
			}
			break;
		case OPERATION_ID_SIMCARDS:
			// One barring operation per SIM card, each prepended: with cards A then B, B's
			// operation ends up in front of A's. An empty list adds none.
			for (final SimCard simCard : getResult().simCards) {
				queue.prepend(new OperationWrapper(new BarringOperation(mContext, simCard.msisdn, new OperationSequenceListener() {

					@Override
					public void commandFailed(Operation command) {
						// Stays -1 when the exception is not an ErrorCodeContent, so such failures
						// always take the normal failure path.
						int errorCode = -1;
						Exception e = command.getOperationException();
						if (e instanceof ErrorCodeContent) {
							errorCode = ((ErrorCodeContent) e).getErrorCode();
						}
						// 404 - to be considered as success, so calling
						// commandCompleted
						if (errorCode == 404002) {
							commandCompleted(command);
						} else {
							super.commandFailed(command);
						}
					}

					@Override
					public void saveResult(Operation command) {
						// A null result is replaced by an empty BarringStatus, so once this
						// listener runs the card's barringStatus is not null.
						if (((BarringOperation) command).getResult() != null)  simCard.barringStatus = ((BarringOperation) command)
								.getResult();
						else simCard.barringStatus = new BarringStatus();
							}
				})));
			}
			break;
		default:
			break;
		}
	}
}
