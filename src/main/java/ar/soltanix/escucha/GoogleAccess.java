/*
 * Abstracts a Google sign-in that reports an ID token or an error through a Callback.
 */
package ar.soltanix.escucha;

interface GoogleAccess {
    boolean configured();

    void signIn(Callback callback);

    void cancel();

    void clear(Runnable onSuccess, Runnable onFailure);

    interface Callback {
        void token(String idToken);

        void error(String message);
        /**
         * Callbacks that don't override this get only the category, such as no_credential, through
         * error.
         */
        default void diagnostic(GoogleDiagnostic diagnostic) { error(diagnostic.category); }
    }
}
