/*
 * Obtains a Google ID token through the Android Credential Manager for the configured server
 * client id, then hands either the token or a GoogleDiagnostic to a GoogleAccess.Callback on the
 * activity's main executor. signIn stores the CancellationSignal of its request in pending, so
 * cancel, or the next signIn, can abort it. clear resets the manager's stored credential state and
 * reports the outcome through two runnables.
 */
package ar.soltanix.escucha;

import android.app.Activity;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

/** GoogleAccess over Credential Manager: a Google ID token for the manifest's web client id. */
final class CredentialGoogleAccess implements GoogleAccess {
  private final Activity activity;
  private final String clientId;
  private final CredentialManager manager;
  /**
   * Signal of the most recent signIn request, kept so cancel can abort it; null after cancel.
   */
  private CancellationSignal pending;

  CredentialGoogleAccess(Activity activity, String clientId) {
    this.activity = activity;
    this.clientId = clientId;
    this.manager = CredentialManager.create(activity);
  }

  @Override
  public boolean configured() {
    // An empty client id, which is the default MainActivity passes when the manifest lacks one,
    // means Google sign-in is not offered.
    return !clientId.isEmpty();
  }

  @Override
  public void signIn(Callback callback) {
    // Aborts any earlier request first, so at most one credential request is live at a time.
    cancel();
    CancellationSignal signal = pending = new CancellationSignal();
    GetCredentialRequest request = new GetCredentialRequest.Builder().addCredentialOption(
        new GetGoogleIdOption.Builder().setServerClientId(clientId).setFilterByAuthorizedAccounts(false).build()).build();
    // Callbacks run on the activity's main executor, so the Callback may touch views directly.
    manager.getCredentialAsync(activity, request, signal, activity.getMainExecutor(),
        new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
          @Override
          public void onResult(GetCredentialResponse response) {
            try {
              Credential credential = response.getCredential();
              // Any other credential type, such as a password, becomes an IllegalStateException,
              // so it reaches the same diagnostic path as a failure inside createFrom.
              if (!(credential instanceof CustomCredential)
                  || !GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType()))
                throw new IllegalStateException();
              callback.token(GoogleIdTokenCredential.createFrom(credential.getData()).getIdToken());
            } catch (Exception e) {
              callback.diagnostic(GoogleDiagnostic.capture(activity, e));
            }
          }

          @Override
          public void onError(GetCredentialException e) {
            // Cancellations, missing credentials and provider errors all arrive here and become a
            // diagnostic built from the exception.
            callback.diagnostic(GoogleDiagnostic.capture(activity, e));
          }
        });
  }

  @Override
  public void cancel() {
    if (pending != null) pending.cancel();
    pending = null;
  }

  @Override
  public void clear(Runnable onSuccess, Runnable onFailure) {
    // No cancellation signal is passed, so cancel never affects clearing; each outcome runs
    // exactly one of the two runnables on the main executor.
    manager.clearCredentialStateAsync(new ClearCredentialStateRequest(), null, activity.getMainExecutor(),
        new CredentialManagerCallback<Void, ClearCredentialException>() {
          @Override
          public void onResult(Void result) {
            onSuccess.run();
          }

          @Override
          public void onError(ClearCredentialException e) {
            onFailure.run();
          }
        });
  }
}
