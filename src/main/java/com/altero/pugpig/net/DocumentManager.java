/*
 * Keeps the registrations of one application: the auth providers, in order of addition, that
 * Document.authoriseWithClass and PPPurchasesManager ask, and a DocumentTypeDelegate per source
 * type for Document.dataSource. sharedManager builds a new, empty manager whenever the application
 * context is not the one the current manager captured.
 */
package com.altero.pugpig.net;

import android.content.Context;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.documenttype.DocumentTypeDelegate;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * What the application registers for its documents: auth providers and a type delegate per
 * source type
 */
public class DocumentManager {
	private static DocumentManager shared;
	private final Context application = Application.context();
	private final ArrayList<Object> authProviders = new ArrayList<>();
	private final HashMap<String, DocumentTypeDelegate> documentTypeDelegates = new HashMap<>();

	/**
	 * @return the manager of the running application
	 */
	public static synchronized DocumentManager sharedManager() {
		// Identity comparison: when Application.context() is a different object, every earlier
		// registration is dropped with the old manager.
		if (shared == null || shared.application != Application.context()) {
			shared = new DocumentManager();
		}
		return shared;
	}

	public ArrayList<Object> authProviders() {
		return authProviders;
	}

	public void addAuthProvider(Object authProvider) {
		authProviders.add(authProvider);
	}

	public DocumentTypeDelegate documentTypeDelegate(String sourceType) {
		// Gives null for an unregistered type; a null sourceType finds only a delegate that was
		// registered under null.
		return documentTypeDelegates.get(sourceType);
	}

	public void setDocumentTypeDelegate(String sourceType, DocumentTypeDelegate delegate) {
		documentTypeDelegates.put(sourceType, delegate);
	}
}
