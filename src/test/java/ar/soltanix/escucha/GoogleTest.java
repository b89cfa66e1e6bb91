/*
 * Runs under Robolectric to check how GoogleDiagnostic classifies Credential Manager failures and
 * extracts provider codes. It also checks that CustomerClient.signInGoogle refuses malformed ID
 * tokens, and refuses server answers that do not complete a Google sign-in.
 */
package ar.soltanix.escucha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialCustomException;
import androidx.credentials.exceptions.GetCredentialInterruptedException;
import androidx.credentials.exceptions.NoCredentialException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** GoogleDiagnostic's rules and CustomerClient.signInGoogle's rejections. */
@RunWith(RobolectricTestRunner.class)
public class GoogleTest {
  /**
   * capture needs a Context, and the Robolectric application supplies it.
   */
  static String category(Exception error) {
    return GoogleDiagnostic.capture(RuntimeEnvironment.getApplication(), error).category;
  }

  @Test
  public void diagnosticTakesTheMostSpecificCategoryAndOnlyListedLeadingCodes() {
    // Each credential exception maps to its own category; any other exception type falls back to
    // runtime.
    assertEquals("cancelled", category(new GetCredentialCancellationException("x")));
    assertEquals("no_credential", category(new NoCredentialException("x")));
    assertEquals("interrupted", category(new GetCredentialInterruptedException("x")));
    assertEquals("provider", category(new GetCredentialCustomException("otro", "x")));
    assertEquals("runtime", category(new IllegalStateException("x")));
    // A code is read only from a custom provider exception whose message starts with a listed code
    // followed by a colon and a space, optionally after the sign-in failure prefix.
    assertEquals("16", GoogleDiagnostic.providerCode(new GetCredentialCustomException("t", "16: rechazado")));
    assertEquals("10", GoogleDiagnostic.providerCode(new GetCredentialCustomException("t", "On Sign In Failure: 10: x")));
    // Refused: a longer number, an unlisted code, a leading space, no space after the colon, and
    // any other prefix.
    for (String refused : new String[] {"160: x", "3: x", " 16: x", "16:x", "error 16: x"})
      assertEquals(refused, "no disponible", GoogleDiagnostic.providerCode(new GetCredentialCustomException("t", refused)));
    assertEquals("no disponible", GoogleDiagnostic.providerCode(new IllegalStateException("16: x")));
    // The built message must not echo the exception's own text.
    String report = GoogleDiagnostic.capture(RuntimeEnvironment.getApplication(), new NoCredentialException("ana@x 16: secreto")).message;
    assertTrue(report, !report.contains("ana@x") && !report.contains("secreto"));
  }

  @Test
  public void signInGoogleRefusesMalformedTokensAndUnfinishedSignIns() {
    String[] answer = {""};
    CustomerClient client = CustomerClientTest.answering(answer);
    String invalid = "Credencial Google inválida. Volvé a seleccionar tu cuenta.";
    // Tokens are checked before any request: a wrong segment count, stray characters and excess
    // length all get the same refusal.
    assertEquals(invalid, CustomerClientTest.refused(() -> client.signInGoogle("a.b")));
    assertEquals(invalid, CustomerClientTest.refused(() -> client.signInGoogle("a.b.c&providerId=x")));
    assertEquals(invalid, CustomerClientTest.refused(() -> client.signInGoogle("a.b." + "c".repeat(8190))));
    // None of these answers is a finished Google sign-in: a wrong provider, a pending
    // confirmation, a non-boolean isNewUser, a pending second factor or token, or an error
    // message.
    for (String unfinished : new String[] {"{providerId:'password'}", "{providerId:'google.com',needConfirmation:true}",
        "{providerId:'google.com',isNewUser:'no'}", "{providerId:'google.com',mfaPendingCredential:'m'}",
        "{providerId:'google.com',pendingToken:'p'}", "{providerId:'google.com',errorMessage:'e'}"}) {
      answer[0] = unfinished;
      assertTrue(unfinished, CustomerClientTest.refused(() -> client.signInGoogle("a.b.c")).startsWith("No se confirmó el acceso con Google."));
    }
  }
}
