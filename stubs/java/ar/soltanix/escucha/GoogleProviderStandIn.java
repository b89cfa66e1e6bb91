/*
 * Answers a get request with a Google ID token credential built from the pair that StandIn returns
 * for the last Google ID option's server client id (id first, then token), or with
 * NoCredentialException when that pair is null; creation always fails as unsupported and clearing
 * always succeeds, each reply passing through the given executor.
 */
package ar.soltanix.escucha;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.Executor;

/**
 * Stand-in for Google's credential provider on the device: answers a Google ID token credential
 * for the device's Google account in the stand-in's data, or NoCredentialException when there is
 * none. The host part registers it in the package's services.
 */
public final class GoogleProviderStandIn implements CredentialProvider {
  public GoogleProviderStandIn(Context context) { }

  @Override public boolean isAvailableOnDevice() { return true; }

  @Override
  public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal signal, Executor executor,
      CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
    String[] token = null;
    for (CredentialOption option : request.getCredentialOptions())
      if (option instanceof GetGoogleIdOption) token = StandIn.get().googleToken(((GetGoogleIdOption) option).getServerClientId());
    if (token == null) {
      executor.execute(() -> callback.onError(new NoCredentialException("No hay cuentas de Google en el dispositivo.")));
      return;
    }
    Bundle data = new Bundle();
    data.putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID", token[0]);
    data.putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN", token[1]);
    GetCredentialResponse response = new GetCredentialResponse(
        new CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data));
    executor.execute(() -> callback.onResult(response));
  }

  @Override
  public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal signal, Executor executor,
      CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
    executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException("No disponible.")));
  }

  @Override
  public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal signal, Executor executor,
      CredentialManagerCallback<Void, ClearCredentialException> callback) {
    executor.execute(() -> callback.onResult(null));
  }
}
