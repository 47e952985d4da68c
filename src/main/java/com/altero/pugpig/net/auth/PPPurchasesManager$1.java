package com.altero.pugpig.net.auth;

class PPPurchasesManager$1 {
    /**
     * Maps each Store ordinal to a case number 1-4 for a switch in PPPurchasesManager; an entry of
     * 0 matches no case.
     */
    static final int[] $SwitchMap$com$altero$pugpig$net$auth$KGMultipleStoreAuthorisation$Store;
    
    static {
        // Sized from values() at runtime, so any constant indexes within bounds.
        $SwitchMap$com$altero$pugpig$net$auth$KGMultipleStoreAuthorisation$Store = new int[KGMultipleStoreAuthorisation.Store.values().length];
        // If a constant is missing from the enum at runtime, the error is swallowed and its slot
        // stays 0.
        try {
            PPPurchasesManager$1.$SwitchMap$com$altero$pugpig$net$auth$KGMultipleStoreAuthorisation$Store[KGMultipleStoreAuthorisation.Store.AMAZON_STORE.ordinal()] = 1;
        }
        catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            PPPurchasesManager$1.$SwitchMap$com$altero$pugpig$net$auth$KGMultipleStoreAuthorisation$Store[KGMultipleStoreAuthorisation.Store.GOOGLE_STORE.ordinal()] = 2;
        }
        catch (NoSuchFieldError noSuchFieldError2) {
        }
        try {
            PPPurchasesManager$1.$SwitchMap$com$altero$pugpig$net$auth$KGMultipleStoreAuthorisation$Store[KGMultipleStoreAuthorisation.Store.TEST_STORE.ordinal()] = 3;
        }
        catch (NoSuchFieldError noSuchFieldError3) {
        }
        try {
            PPPurchasesManager$1.$SwitchMap$com$altero$pugpig$net$auth$KGMultipleStoreAuthorisation$Store[KGMultipleStoreAuthorisation.Store.UNDEFINED.ordinal()] = 4;
        }
        catch (NoSuchFieldError noSuchFieldError4) {}
    }
}
