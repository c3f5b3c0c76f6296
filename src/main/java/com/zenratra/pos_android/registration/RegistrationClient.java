/*
 * Looks up a customer's database connection settings by sending mail and password over HTTP GET to
 * each configured registration service URL in turn, until one answers with status ok. The JSON
 * reply is read field by field, first at its top level and then in a nested license object, and
 * the result must carry a server, database, user and password. Failures become a
 * RegistrationException whose status decides whether the next URL is tried.
 * refreshSavedConnectionAfterSqlFailure runs the same lookup with the login saved in preferences
 * after an access-denied SQL error, then stores the new settings in App.
 */
package com.zenratra.pos_android.registration;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.zenratra.pos_android.App;
import com.zenratra.pos_android.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public final class RegistrationClient {
  private static final int CONNECT_TIMEOUT_MS = 15000;
  private static final int READ_TIMEOUT_MS = 30000;

  private RegistrationClient() {
  }

  /**
   * Blank URLs are skipped. A RegistrationException moves on to the next URL only when its status
   * is not_found, bad_pass or network; any other exception always moves on. On the last entry
   * either kind is rethrown. Example: with three URLs, where the first gives bad_pass and the
   * second times out, the third is tried, and its error is what the caller sees.
   */
  public static Result resolve(final String mail, final String pass) throws Exception {
    Exception lastError = null;
    RegistrationException lastRegistrationError = null;
    for (int i = 0; i < App.REGISTRATION_SERVICE_URLS.length; i++) {
      final String serviceUrl = App.REGISTRATION_SERVICE_URLS[i];
      if (StringUtils.isBlank(serviceUrl)) continue;

      try {
        return resolveFromService(serviceUrl, mail, pass);
      } catch (RegistrationException e) {
        lastRegistrationError = e;
        if (!e.canTryFallback() || i == App.REGISTRATION_SERVICE_URLS.length - 1) {
          throw e;
        }
      } catch (Exception e) {
        lastError = e;
        if (i == App.REGISTRATION_SERVICE_URLS.length - 1) {
          throw e;
        }
      }
    }

    // Reached only when the list is empty or its trailing entries are blank. A stored registration
    // error wins over a later other error, and the generic message is used only when no URL was
    // tried.
    if (lastRegistrationError != null) {
      throw lastRegistrationError;
    }
    if (lastError != null) {
      throw lastError;
    }
    throw new Exception(App.getContext().getString(R.string.unable_to_connect_to_database));
  }

  /**
   * Any exception other than RegistrationException is rewrapped as a retryable network error, so
   * resolve can fall back. This covers I/O errors, bad JSON and a failed validate. The connection
   * is disconnected on every path.
   */
  private static Result resolveFromService(final String serviceUrl, final String mail, final String pass)
      throws Exception {
    final String urlString = buildUrl(serviceUrl, mail, pass);
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(urlString).openConnection();
      connection.setRequestMethod("GET");
      connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
      connection.setReadTimeout(READ_TIMEOUT_MS);
      connection.setUseCaches(false);

      final int code = connection.getResponseCode();
      // Codes of 400 and above are read from the error stream, because HttpURLConnection throws
      // from getInputStream for them.
      final InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
      final String responseBody = readResponse(stream);

      // Any code outside 200–299 counts as a network failure, which lets the next service be
      // tried.
      if (code < 200 || code >= 300) {
        throw RegistrationException.retryable("network", "Сервер реєстрації повернув HTTP " + code);
      }

      final JSONObject root = new JSONObject(responseBody);
      final String status = root.optString("status", "");
      // A missing status becomes an empty string and fails here as well. fromStatus turns it into
      // a message.
      if (!"ok".equalsIgnoreCase(status)) {
        throw RegistrationException.fromStatus(status);
      }

      final JSONObject license = root.optJSONObject("license");
      // An absent license object is replaced by an empty one, so each lookup below can fall back
      // to it without null checks.
      final JSONObject licenseData = license != null ? license : new JSONObject();
      final Result result = new Result();
      // The order sets priority: the top-level stat_login, then the license stat_login, then the
      // license mail, and only then the mail the user typed.
      result.mail = firstNonBlank(root.optString("stat_login", ""),
          licenseData.optString("stat_login", ""),
          licenseData.optString("mail", ""),
          mail);
      result.server = readValue(root, licenseData, "server");
      result.database = readValue(root, licenseData, "base");
      result.databaseUser = readValue(root, licenseData, "login");
      result.databasePassword = readValue(root, licenseData, "password");
      // A blank or absent atype defaults to POS.
      result.clientType = StringUtils.defaultIfBlank(readValue(root, licenseData, "atype"), "POS");
      result.statLogin = firstNonBlank(root.optString("stat_login", ""),
          licenseData.optString("stat_login", ""),
          result.mail);
      // There is no further fallback, so statPassword can end up as an empty string.
      result.statPassword = firstNonBlank(root.optString("stat_pass", ""),
          licenseData.optString("stat_pass", ""));
      // Without inf, for example with mail a and database db1, the details become "a / db1".
      result.clientDetails = firstNonBlank(root.optString("inf", ""),
          licenseData.optString("inf", ""),
          result.mail + " / " + result.database);
      // A failed validate throws a plain Exception, which the generic catch below turns into a
      // retryable invalid-response error.
      result.validate();

      return result;
    } catch (RegistrationException e) {
      throw e;
    } catch (Exception e) {
      throw RegistrationException.retryable("network", "Сервер реєстрації повернув некоректну відповідь");
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  /**
   * Returns false without any network call unless the error looks like access denied and both
   * saved credentials are non-blank. A failed lookup propagates as an exception. On success the
   * stored connection is replaced, using the saved password together with the server's database
   * settings.
   */
  public static boolean refreshSavedConnectionAfterSqlFailure(final SQLException error) throws Exception {
    if (!isAccessDenied(error)) return false;

    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
    final String mail = prefs.getString("CLIENT_LOGIN", "");
    final String pass = prefs.getString("CLIENT_PASSWORD", "");
    if (StringUtils.isBlank(mail) || StringUtils.isBlank(pass)) return false;

    final Result result = resolve(mail, pass);
    App.setDatabaseConnection(result.mail, pass, result.clientDetails, result.buildJdbcUrl(),
        result.databaseUser, result.databasePassword, result.clientType, result.statLogin, result.statPassword,
        result.database);
    return true;
  }

  private static String buildUrl(final String serviceUrl, final String mail, final String pass) throws Exception {
    // The k parameter carries the current time in milliseconds, so the request URL differs from
    // call to call.
    return serviceUrl + "?mail=" + encode(mail) + "&pass=" + encode(pass) + "&product=" + encode("android_pos")
        + "&k=" + System.currentTimeMillis();
  }

  private static String encode(final String value) throws Exception {
    // Null becomes an empty string before UTF-8 form encoding, so a missing value is sent as an
    // empty parameter.
    return URLEncoder.encode(StringUtils.defaultString(value), StandardCharsets.UTF_8.name());
  }

  /**
   * getErrorStream can return null, which yields an empty body. The try-with-resources closes both
   * the stream and the buffer.
   */
  private static String readResponse(final InputStream stream) throws Exception {
    if (stream == null) return "";
    try (stream; ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
      final byte[] data = new byte[4096];
      int count;
      while ((count = stream.read(data)) != -1) buffer.write(data, 0, count);
      return buffer.toString(StandardCharsets.UTF_8.name());
    }
  }

  private static String readValue(final JSONObject root, final JSONObject license, final String key) {
    return firstNonBlank(root.optString(key, ""), license.optString(key, ""));
  }

  /**
   * Returns the first argument that is non-null and not only whitespace, trimmed, or an empty
   * string when there is none.
   */
  private static String firstNonBlank(final String... values) {
    for (final String value : values) {
      if (StringUtils.isNotBlank(value)) return value.trim();
    }
    return "";
  }

  /**
   * Known credential and input statuses map to localized messages. Any other status, including an
   * empty one, is shown raw after a fixed prefix.
   */
  private static String statusToMessage(final String status) {
    if ("bad_pass".equalsIgnoreCase(status) || "not_found".equalsIgnoreCase(status)) {
      return App.getContext().getString(R.string.incorrect_login_or_password);
    }
    if ("missing_mail".equalsIgnoreCase(status) || "bad_mail".equalsIgnoreCase(status)) {
      return App.getContext().getString(R.string.data_not_input);
    }
    if ("missing_pass".equalsIgnoreCase(status)) return App.getContext().getString(R.string.data_not_input);
    if ("server_error".equalsIgnoreCase(status)) return App.getContext().getString(R.string.unable_to_connect_to_database);
    return "Сервер реєстрації повернув статус: " + status;
  }

  /**
   * Treats the error as access denied when the SQL state is 28000, the vendor code is 1045, or the
   * message contains "access denied" or "1045" in any case.
   */
  private static boolean isAccessDenied(final SQLException error) {
    return "28000".equalsIgnoreCase(error.getSQLState()) || error.getErrorCode() == 1045
        || StringUtils.defaultString(error.getMessage()).toLowerCase().contains("access denied")
        || StringUtils.defaultString(error.getMessage()).toLowerCase().contains("1045");
  }

  /**
   * Connection settings filled in by resolveFromService. resolveFromService returns an instance
   * only after validate passes.
   */
  public static final class Result {
    public String clientDetails;
    public String mail;
    public String server;
    public String database;
    public String databaseUser;
    public String databasePassword;
    public String clientType;
    public String statLogin;
    public String statPassword;

    public String buildJdbcUrl() {
      return "jdbc:mysql://" + server + "/" + database
          + "?characterEncoding=UTF-8&connectTimeout=0&socketTimeout=0&autoReconnect=true&allowPublicKeyRetrieval=true&useSSL=false&serverTimezone=UTC";
    }

    private void validate() throws Exception {
      if (StringUtils.isBlank(server) || StringUtils.isBlank(database) || StringUtils.isBlank(databaseUser)
          || StringUtils.isBlank(databasePassword)) {
        throw new Exception(App.getContext().getString(R.string.unable_to_connect_to_database));
      }
    }
  }

  /**
   * Carries the registration status next to the message, and the status is never null. fromStatus
   * builds a user-facing message from a server status, while retryable uses the given message;
   * only canTryFallback decides whether fallback happens.
   */
  private static final class RegistrationException extends Exception {
    private final String status;

    private RegistrationException(final String status, final String message) {
      super(message);
      this.status = StringUtils.defaultString(status);
    }

    static RegistrationException fromStatus(final String status) {
      return new RegistrationException(status, statusToMessage(status));
    }

    static RegistrationException retryable(final String status, final String message) {
      return new RegistrationException(status, message);
    }

    /**
     * Other server statuses, such as missing_mail or server_error, stop the search at the current
     * URL.
     */
    boolean canTryFallback() {
      return "not_found".equalsIgnoreCase(status) || "bad_pass".equalsIgnoreCase(status)
          || "network".equalsIgnoreCase(status);
    }
  }
}
