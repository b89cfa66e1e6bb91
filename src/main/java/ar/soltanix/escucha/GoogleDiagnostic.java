/*
 * Turns a failed Google credential request into a category plus a Spanish report a user can share.
 * capture maps the exception class to a category and type label, probes Google Play Services
 * availability and version, pulls a provider status code from the message, and joins these with
 * the category's explanation. Each probe is wrapped so a failure leaves its default text instead
 * of stopping the report.
 */
package ar.soltanix.escucha;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialInterruptedException;
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException;
import androidx.credentials.exceptions.GetCredentialUnknownException;
import androidx.credentials.exceptions.GetCredentialUnsupportedException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class GoogleDiagnostic {
    static final String VERSION = "0.3.2";
    final String category, message;

    private GoogleDiagnostic(String category, String message) { this.category = category; this.message = message; }

    static GoogleDiagnostic capture(Context context, Exception error) {
        String category;
        // Subclasses are tested before their GetCredentialException base, so only other credential
        // exceptions become provider; anything outside that hierarchy is runtime.
        if (error instanceof GetCredentialCancellationException) category = "cancelled";
        else if (error instanceof NoCredentialException) category = "no_credential";
        else if (error instanceof GetCredentialProviderConfigurationException) category = "provider_configuration";
        else if (error instanceof GetCredentialUnsupportedException) category = "unsupported";
        else if (error instanceof GetCredentialUnknownException) category = "unknown";
        else if (error instanceof GetCredentialInterruptedException) category = "interrupted";
        else if (error instanceof GetCredentialException) category = "provider";
        else category = "runtime";
        // Label comes from the category, so for runtime errors only three unchecked types are
        // named and the rest get a generic label.
        String exceptionType = switch (category) {
            case "cancelled" -> "GetCredentialCancellationException";
            case "no_credential" -> "NoCredentialException";
            case "provider_configuration" -> "GetCredentialProviderConfigurationException";
            case "unsupported" -> "GetCredentialUnsupportedException";
            case "unknown" -> "GetCredentialUnknownException";
            case "interrupted" -> "GetCredentialInterruptedException";
            case "provider" -> "GetCredentialException (otro tipo)";
            default -> error instanceof SecurityException ? "SecurityException"
                    : error instanceof IllegalArgumentException ? "IllegalArgumentException"
                    : error instanceof IllegalStateException ? "IllegalStateException"
                    : "Exception (otro tipo)";
        };
        String playStatus = "no comprobable", playVersion = "no disponible";
        // A failing availability check leaves "no comprobable" in place.
        try { playStatus = playStatus(GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context)); }
        catch (Exception ignored) { }
        try {
            PackageInfo play = context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            // getLongVersionCode exists from Android 9 (P); older releases read the deprecated int
            // versionCode.
            long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? play.getLongVersionCode() : play.versionCode;
            // A negative code leaves the version as unavailable.
            if (code >= 0) playVersion = Long.toString(code);
        } catch (Exception ignored) { }
        // The report holds only the explanation, exception type, provider code, SDK level and Play
        // Services state, with no account or token data.
        String diagnostic = explanation(category) + "\nDiagnóstico local " + VERSION + " · etapa: solicitud de credencial Google."
                + "\nTipo: " + exceptionType + ". Código proveedor: " + providerCode(error) + "."
                + "\nAndroid SDK: " + Build.VERSION.SDK_INT + ". Google Play Services: " + playStatus
                + "; versión: " + playVersion + "."
                + "\nNo se completó el ingreso ni se vinculó un Customer. Podés compartir estas líneas; no incluyen tu cuenta ni tokens.";
        return new GoogleDiagnostic(category, diagnostic);
    }

    /**
     * The provider category has no case of its own and gets the default text about an unidentified
     * cause.
     */
    static String explanation(String category) {
        return switch (category) {
            case "cancelled" -> "Google interrumpió la solicitud sin completar la autorización. Esto no confirma que hayas cancelado.";
            case "no_credential" -> "Google no devolvió una credencial disponible. Revisá la cuenta del dispositivo y Google Play Services.";
            case "provider_configuration" -> "Credential Manager informó un problema de configuración del proveedor. No confirma un error de la configuración en la nube.";
            case "unsupported" -> "Credential Manager informó que esta operación no está soportada en el entorno actual.";
            case "interrupted" -> "Credential Manager informó una interrupción. Podés volver a intentar.";
            case "unknown" -> "Google informó un error no especificado al solicitar la credencial.";
            case "runtime" -> "La solicitud de credencial Google encontró un error local inesperado.";
            default -> "No se pudo obtener la credencial Google. La causa todavía no está identificada.";
        };
    }

    /**
     * Labels carry the numeric ConnectionResult value; any unlisted status becomes "estado no
     * reconocido".
     */
    static String playStatus(int status) {
        return switch (status) {
            case ConnectionResult.SUCCESS -> "disponible (0)";
            case ConnectionResult.SERVICE_MISSING -> "no instalado (1)";
            case ConnectionResult.SERVICE_UPDATING -> "actualizando (18)";
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED -> "requiere actualización (2)";
            case ConnectionResult.SERVICE_DISABLED -> "deshabilitado (3)";
            case ConnectionResult.SERVICE_INVALID -> "instalación no válida (9)";
            default -> "estado no reconocido";
        };
    }

    /**
     * Matches one of the listed numeric codes at the very start of the message, optionally after
     * one of two failure prefixes, followed by a colon and then whitespace or end of text.
     */
    private static final Pattern STATUS = Pattern.compile(
            "^(?:On (?:Begin Sign In|Sign In) Failure: )?(4|7|8|10|13|14|15|16|17|20|21|22):(?:\\s|$)");

    /**
     * Returns the matched code, for example "10" for a message starting "10: ", and "no
     * disponible" for non-credential errors, a null message or no match.
     */
    static String providerCode(Exception error) {
        if (!(error instanceof GetCredentialException)) return "no disponible";
        String message = error.getMessage();
        if (message == null) return "no disponible";
        Matcher match = STATUS.matcher(message);
        return match.find() ? match.group(1) : "no disponible";
    }
}
