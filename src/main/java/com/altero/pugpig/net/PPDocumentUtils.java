package com.altero.pugpig.net;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.analytics.KGAnalyticsHelper;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.net.documenttype.DocumentTypeDelegate;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.DocumentNotificationManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPDataSourceUtils;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.URLUtils;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;

/**
 * Utility class for documents
 */
public class PPDocumentUtils {

	/**
	 * Shows a dialog with a list of possible actions to be performed on a document
	 *
	 * @param doc Document the actions apply to
	 * @param with Action run after the document has been archived
	 * @return {@code true} if at least one action is available<br>
	 * {@code false} if no action is available
	 */
	static public boolean actionsDialog(final Document doc, final RunnableWith<Document> with) {

		AlertDialog.Builder builder = new AlertDialog.Builder(Application.topViewController().getContext());
		builder.setTitle(PPStringUtils.userFormat(PPStringUtils.get(R.string.pugpig_title_docpicker_contextmenu), doc.name()));
		final ArrayList<CharSequence> actionTitles = new ArrayList<>();
		final ArrayList<RunnableWith<Document>> actions = new ArrayList<>();
		switch (doc.state()) {
			// Downloading is offered when no authorisation is needed or the document is authorised
			// or purchased.
			case 0:
			{
				boolean noauth = !doc.requiresAuthorisation();
				boolean canDownload = doc.hasAuthorisation() || doc.isPurchased();
				if (noauth || canDownload) {
					actionTitles.add(PPStringUtils.get(R.string.pugpig_button_docview_new));
					actions.add(new RunnableWith<Document>() {
						@Override public void run(Document document) {
							download(document, RequestedBy.User);
						}
					});
				}
				else {
					// Reached only when authorisation is required and the document is neither
					// authorised nor purchased; preview, buy and login are each added only if
					// available.
					if (!canDownload && PPDocumentUtils.hasPreview(doc)) {
						actionTitles.add(PPStringUtils.get(R.string.pugpig_button_docview_preview));
						actions.add(new RunnableWith<Document>() {
							@Override public void run(Document document) {
								preview(document, RequestedBy.User);
							}
						});
					}
					if (!canDownload) {
						if (PPPurchasesManager.sharedManager().canBuySingleDocument(doc)) {
							actionTitles.add(PPStringUtils.get(R.string.pugpig_button_docview_requiresauthorisation));
							actions.add(new RunnableWith<Document>() {
								@Override public void run(Document document) {
									purchase(document, RequestedBy.User);
								}
							});
						}
						if (PPPurchasesManager.sharedManager().canLogin()) {
							actionTitles.add(PPStringUtils.get(R.string.pugpig_button_docview_login));
							actions.add(new RunnableWith<Document>() {
								@Override public void run(Document document) {
									Application.delegate().routeInternalAppURL(URLUtils.URLWithString("pugpig://login"));
								}
							});
						}
					}
				}
			}
			break;
			case 1:
				// updateable: offer the update, then the archive action as for a downloaded document
				actionTitles.add(PPStringUtils.get(R.string.pugpig_button_docview_updated));
				actions.add(new RunnableWith<Document>() {
					@Override public void run(Document document) {
						purchase(document, RequestedBy.User);
					}
				});
				// fall through
			case 5:
				actionTitles.add(PPStringUtils.get(R.string.pugpig_button_docview_archive));
				actions.add(new RunnableWith<Document>() {
					@Override public void run(final Document document) {
						PPDocumentUtils.confirmArchive(document, new Runnable() {
							@Override public void run() {
								archive(document);
								// Runs only after the user confirms and the content has been
								// cleared.
								with.run(doc);
							}
						});
					}
				});
				break;
			case 3:
				// Only state 3 offers Cancel; the other downloading states offer nothing, and the
				// method returns false.
				actionTitles.add(PPStringUtils.get(R.string.pugpig_button_docview_cancel));
				actions.add(new RunnableWith<Document>() {
					@Override public void run(Document document) {
						cancelDownloading(document);
					}
				});
				break;
		}
		// With no actions no dialog is shown.
		if (actionTitles.size()>0) {
			builder.setItems(actionTitles.toArray(new CharSequence[1]), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					// The item index maps into actions because every title is added together with
					// its action; the two lists must stay in step.
					actions.get(item).run(doc);
				}
			});
			builder.show();
			return true;
		}
		return false;
	}

	/**
	 * Puts the provided document to the archive, deletes all its content
	 *
	 * @param document Document to be archived
	 */
	static public void archive(Document document) {
		// The content is cleared before the archive is tracked.
		document.clearContent();
		KGAnalyticsManager.sharedInstance().trackArchive(document);
	}

	/**
	 * Shows a confirmation dialog that the provided document will be deleted and moved to archive
	 *
	 * @param document Document to be deleted and archived
	 * @param archiveAction Action to execute when the archive is confirmed
	 * @return the shown dialog<br>
	 * otherwise {@code null}
	 */
	static public AlertDialog confirmArchive(Document document, final Runnable archiveAction) {
            return archiveDialog(document,archiveAction);
	}

    private static AlertDialog archiveDialog(Document document, final Runnable archiveAction) {
        // Only states 5 and 1 get a dialog; for any other state null is returned and the archive
        // action never runs.
        if (document.state()==5 || document.state()==1) {
            AlertDialog dialog = new AlertDialog.Builder(Application.topActivity())
                    .setTitle(PPStringUtils.get(R.string.pugpig_alert_title_archive))
                    .setMessage(PPStringUtils.get(R.string.pugpig_alert_message_archive))
                    .setCancelable(true)
                    .setPositiveButton(PPStringUtils.get(R.string.pugpig_alert_button_archive), new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            // The dialog is dismissed before the archive action runs.
                            dialog.dismiss();
                            if (archiveAction!=null) archiveAction.run();
                        }
                    })
                    .setNegativeButton(PPStringUtils.get(R.string.pugpig_button_cancel), new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .create();
            dialog.show();
            return dialog;
        }
        return null;
    }

	/**
	 * Provides documents authorisation providers that has been registered to the corresponding {@link DocumentManager} instance
	 *
	 * @return Array of authorisation providers registered for documents
	 */
	static public ArrayList authProviders() {
		return DocumentManager.sharedManager().authProviders();
	}

	/**
	 * Checks if the provided document can be downloaded automatically<br>
	 * Every document <b>except</b>
	 * <ul>
	 * <li>null</li>
	 * <li>an already downloaded document</li>
	 * <li>locked select content</li>
	 * </ul>
	 * can be downloaded automatically
	 *
	 * @param document Document to be queried for automatic download availability
	 * @return {@code true} if the provided document can be downloaded automatically<br>
	 * 		   otherwise {@code false}
	 */
	static public boolean canDownloadAutomatically(Document document) {
		// Because && binds tighter than ||, the result is false for null, for state 5, or for a
		// document that needs authorisation, is not purchased, the user is not a subscriber and it
		// has no preview.
		return !(document==null || document.state()==5 ||
				 document.requiresAuthorisation()==true && document.isPurchased()==false && PPPurchasesManager.sharedManager().isSubscriber()==false && !hasPreview(document));
	}

	/**
	 * Cancels a download process of the provided document
	 *
	 * @param doc Document to be processed
	 */
	static public void cancelDownloading(Document doc) {
		AppDelegate delegate = Application.delegate();
		// The weak reference names the cancelled document only for the length of cancelDownload
		// and the analytics call.
		delegate.documentBeingCancelled = new WeakReference<>(doc);
		doc.cancelDownload();
		KGAnalyticsManager.sharedInstance().trackDownloadCancelled(doc);
		// The field is reset to an empty weak reference rather than null, so it is never left null
		// by this method.
		delegate.documentBeingCancelled = new WeakReference<>(null);
	}

	/**
	 * Returns the associated document data source<br>
	 * The data source is provided by the document's source type delegate
	 * 
	 * @return {@link DocumentDataSource} type object, or {@code null} if there is no document or delegate
	 */
	static public DocumentDataSource dataSource(Document document) {
		final DocumentTypeDelegate sourceTypeDelegate;
		if (document!=null && (sourceTypeDelegate=document.sourceTypeDelegate())!=null) {
			return sourceTypeDelegate.dataSourceForDocument(document);
		}
		return null;
	}
	
	/**
	 * Starts the download process of the provided document
	 *
	 * @param document Document to start downloading
	 * @param requestedBy originator of the request<br>
	 *                    { System, User, Push }
	 */
	static public void download(Document document, RequestedBy requestedBy) {
		if (document!=null) {
			if (document.requiresAuthorisation()==false || document.isPurchased()==true) {
				// Push takes priority over the update check, so an updateable document downloaded
				// by push is not tracked as an update; a plain download is tracked only for User
				// requests.
				if (requestedBy==RequestedBy.Push) {
					KGAnalyticsHelper.sharedInstance().markAutomaticDocumentDownload(document);
				} else if (document.state()==1) {
					KGAnalyticsManager.sharedInstance().trackUpdateAction(document);
				} else if (requestedBy==RequestedBy.User) {
					KGAnalyticsManager.sharedInstance().trackDownloadAction(document);
				}
				// Even a purchased document that requires authorisation goes through
				// authoriseAndDownload.
				if (document.requiresAuthorisation()) {
					document.authoriseAndDownload();
				}
				else
					document.download();
				DocumentNotificationManager.sharedManager().notify(document);
			} else if (hasPreview(document)) {
				// download the preview without authorisation, then restore the flag
				document.setRequiresAuthorisation(false);
				if (requestedBy==RequestedBy.Push) {
					KGAnalyticsHelper.sharedInstance().markAutomaticDocumentDownload(document);
				} else if (requestedBy==RequestedBy.User) {
					KGAnalyticsManager.sharedInstance().trackPreviewAction(document);
				}
				document.download();
				DocumentNotificationManager.sharedManager().notify(document);
				document.setRequiresAuthorisation(true);
			}
		}
	}

	/**
	 * Checks if the provided document downloading has been cancelled<br>
	 * Document download are cancelled when user tap on cancel button
	 * in actions dialog showed with {@link #actionsDialog(Document, RunnableWith)} method when downloading
	 *
	 * @param document Document to be queried for downloading cancellation info
	 * @return {@code true} if the downloading has been cancelled by user<br>
	 * {@code false} if document has not been downloading or it has been downloaded
	 *  correctly or the downloading failed different than by user cancellation
	 */
    static public boolean downloadCancelled(Document document) {
		// Both a failed download and failure cause -5 are needed; null returns false.
		return document!=null && document.downloadFailed() && document.downloadFailureCause()==-5;
	}

	/**
	 * Checks if the provided document downloading failed
	 *
	 * @param document Document to be queried for downloading failure
	 * @return {@code true} if the document is nil or it downloading failed<br>
     * 		   otherwise {@code false}
	 */
	static public boolean downloadFailed(Document document) {
		// A null document counts as failed.
		return document==null || document.downloadFailed();
	}

	static public boolean hasAttribute(Document document, String attrName) {
		if (document!=null) {
			// Attributes come from the category with this scheme, parsed into a dictionary; an
			// attribute counts as present when its key exists, whatever its value.
			final String attrCategory = document.categoryWithScheme("http://schema.pugpig.com/attributes");
			if (attrCategory!=null) {
				final Dictionary attrDict = PPStringUtils.dictionaryFromPugpigPropertyString(attrCategory);
				if (attrDict!=null && attrDict.objectForKey(attrName)!=null)
					return true;
			}
		}
		return false;
	}
	
	static public boolean hasCustomDataSource(Document document) {
		// The checks short-circuit, so dataSource() is called only on a non-null document with a
		// source type delegate.
		return document!=null && document.sourceTypeDelegate()!=null && PPDataSourceUtils.isCustomDataSource(document.dataSource());
	}
	
	/**
	 * Checks if a preview for the provided document is available
	 *
	 * @param document Document to be queried for preview availability
	 * @return {@code true} if a preview for the provided document is available<br>
	 * 		   otherwise {@code false}
	 */
	static public boolean hasPreview(Document document) {
		if (document!=null && document.links()!=null) {
			// A preview exists when a link has the sample rel and a type equal to the document's
			// source type, both compared ignoring case; null entries are skipped.
			for (Dictionary d: document.links()) {
				if (d!=null && "http://opds-spec.org/acquisition/sample".equalsIgnoreCase((String)d.objectForKey("rel")) &&
						document.sourceType().equalsIgnoreCase((String)d.objectForKey("type"))) {
						return true;
					}
			}
		}
		return false;
	}

	/**
	 * Checks if the provided document is either dowloaded or updateable
	 *
	 * @param document Document to be checked for download completeness
	 * @return {@code true} if document is downloaded or updateable<br>
     * 		   otherwise {@code false}
	 */
	static public boolean isDownloaded(Document document) {
		// States 5 and 1 both count as downloaded.
		return document!=null && (document.state()==5 || document.state()==1);
	}

	/**
	 * Checks if the provided document's state is one of the downloading states
	 *
	 * @param document Document to inspect for tested condition
	 * @return {@code true} if the document is in a downloading state<br>
	 *         otherwise {@code false}
	 */
	static public boolean isDownloading(Document document) {
		// States 2, 3 and 4 count as downloading.
		return document!=null && (document.state()==3 ||
								  document.state()==2  ||
								  document.state()==4);
	}

	static public boolean isZoomable(Document document) {
		return hasAttribute(document, "zoomable");
	}

	/**
	 * Starts downloading the provided document if it is downloadable<br>
	 * and then opens the document through the application delegate
	 *
	 * @param document Document to be opened
	 */
	static public void open(Document document) {
		open(document, null);
	}

	static public void open(Document document, URL startURL) {
		// The document must not be null. The purchase is started only when the network is
		// reachable and the document is free or purchased; openDocument is called in every case.
		if (NetworkReachability.isNetworkReachable() &&
			(!document.requiresAuthorisation() || PPPurchasesManager.sharedManager().hasPurchasedDocument(document))) {
			purchase(document, RequestedBy.User);
		}
		Application.delegate().openDocument(document, startURL);
	}

	/**
	 * Starts the preview process of the provided document.
	 * If the {@link PPPurchasesManager#isSubscriber()} method returns {@code true} or the document was purchased already,
	 * the {@link #purchase(Document, RequestedBy)} method is performed. Otherwise the provided document
	 * is only downloaded by the {@link #download(Document, RequestedBy)} method
	 *
	 * @param document Document that is to be previewed
	 */
	static public void preview(Document document, RequestedBy requestedBy) {
		// Non-subscribers with an unpurchased document go through download, which takes its
		// preview branch when a preview exists.
		if (PPPurchasesManager.sharedManager().isSubscriber()==false && document.isPurchased()==false) {
			download(document, requestedBy);
		}
		else
			purchase(document, requestedBy);
	}
	
	/**
	 * Starts the authorisation and download process of the provided document if it is not {@code null}.
	 * For a downloaded preview only the authorisation is requested
	 *
	 * @param document Document for purchase
	 */
	static public void purchase(final Document document, RequestedBy requestedBy) {
		if (document!=null) {
			boolean toBePurchased = document.requiresAuthorisation() && document.isPurchased()==false;
			// A downloaded document with a preview is only authorised here; authoriseAndDownload
			// is not called and no notification is sent.
			if (document.state()==5 && hasPreview(document)) {
				if (toBePurchased)
					KGAnalyticsManager.sharedInstance().trackBuyAction(document);
				if (document.hasAuthorisation==false) {
					// The field is set directly to 1 while authorisation runs, and the callback
					// always puts the state back to 5 whatever Boolean it receives, so the
					// downloaded preview is not downloaded again.
					document.state = 1;
					document.authoriseWithClass(null, new RunnableWith<Boolean>() {
						@Override
						public void run(Boolean aBoolean) {
							document.setState(5);
						}
					});
				}
				
			} else {
				// Only one analytics event is sent: update first, then buy, then a user download.
				if (document.state()==1)
					KGAnalyticsManager.sharedInstance().trackUpdateAction(document);
				else if (toBePurchased)
					KGAnalyticsManager.sharedInstance().trackBuyAction(document);
				else if(requestedBy==RequestedBy.User)
					KGAnalyticsManager.sharedInstance().trackDownloadAction(document);
				document.authoriseAndDownload();
				DocumentNotificationManager.sharedManager().notify(document);
			}
		}
	}

	
	/**
	 * Sets and overwrites the associated document data source
	 * 
	 * @param dataSourceCache DataSource instance that will be set as the associated document data source
	 */
	static public void setDataSourceCache(Document document, DocumentDataSource dataSourceCache) {
		document.setDataSourceCache(dataSourceCache);
	}

	static public void setState(Document document, int state) {
		// A null document is ignored.
		if (document!=null)
			document.setState(state);
	}
	public static enum RequestedBy { System, User, Push };
}
