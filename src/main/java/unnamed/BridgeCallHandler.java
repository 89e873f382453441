/*
 * Serves one native bridge call per instance, with the integer kind fixed at construction choosing
 * the branch, so one class backs many exported functions. Kinds 1 to 7 receive an Object[] of
 * positional arguments, kind 0 receives a Map, and the rest ignore the argument. Results are
 * Unit.INSTANCE, a status string, a snapshot or a map. Calls reach shared state through the shell:
 * the React context, the current Activity, the module context from requireModuleContext, and the
 * license scope from ModuleScope.provider. Kind 7 checks a license server reply against the
 * challenge pending in that scope and persists the lease, and every Throwable leaves invoke
 * unwrapped through sneakyThrow.
 */
package unnamed;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.CallLog;

import com.facebook.react.bridge.ReactApplicationContext;

import java.time.Instant;
import java.util.Map;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import org.json.JSONObject;

/**
 * Instances hold no mutable state, so the same kind always routes to the same branch.
 */
public final class BridgeCallHandler implements Function1 {
  /**
   * Selects the branch in invoke; any value outside 0 to 16 runs the default branch.
   */
  public final int kind;
  /**
   * Source of the React context, the current Activity and the module context; final, so never
   * replaced after construction.
   */
  public final EngineModuleDefinition shell;

  public BridgeCallHandler(EngineModuleDefinition shell, int kind) {
    this.kind = kind;
    this.shell = shell;
  }

  @Override
  public final Object invoke(Object argument) {
    // The whole dispatch is wrapped so that checked exceptions, such as JSONException from
    // org.json, escape invoke without being declared.
    try {
      switch (this.kind) {
        case 0: {
          // Kind 0 forwards a diagnostics map to JS as a diagnosticsChanged event; with no emitter
          // available the map is dropped and the call still returns Unit.
          Map map = (Map) argument;
          EventEmitter eventEmitter = this.shell.eventEmitter.getValue();
          if (eventEmitter != null) {
            eventEmitter.emit("diagnosticsChanged", map);
          }
          return Unit.INSTANCE;
        }
        case 1: {
          Object[] loadedArguments = (Object[]) argument;
          String preferencesJson = (String) loadedArguments[0];
          // Kind 1 saves the preferences JSON string; the text is parsed first, so malformed input
          // throws before anything is written.
          Context context = this.shell.appContext().contextHolder.reactContext();
          Object result = null;
          if (context != null) {
            JSONObject preferences = new JSONObject(preferencesJson);
            // Only schema version 2 is accepted; getInt throws when the key is missing, and
            // version 1, which kind 12 builds as its default, is refused with
            // preferences-unsupported-version.
            if (preferences.getInt("schemaVersion") == 2) {
              // commit rather than apply gives a synchronous success flag; the re-serialized JSON,
              // not the caller's original text, is stored under app-shell/preferences, which kind
              // 12 reads back.
              if (context.getSharedPreferences("app-shell", Context.MODE_PRIVATE).edit()
                  .putString("preferences", preferences.toString()).commit()) {
                result = Unit.INSTANCE;
              } else {
                BridgeErrors.raise("preferences-save-failed");
              }
            } else {
              BridgeErrors.raise("preferences-unsupported-version");
            }
          } else {
            Preconditions.illegalState("Required value was null.");
          }
          return result;
        }
        case 2: {
          Object[] loadedArguments = (Object[]) argument;
          boolean isArabic = (Boolean) loadedArguments[0];
          // Kind 2 stores only the language flag in the language preferences; apply writes
          // asynchronously, and unlike kind 3 no change notification is sent.
          SharedPreferences.Editor editor =
              EngineModuleDefinition.requireModuleContext(this.shell).languagePreferences.edit();
          editor.putBoolean("arabic", isArabic);
          editor.apply();
          return Unit.INSTANCE;
        }
        case 3: {
          Object[] loadedArguments = (Object[]) argument;
          boolean isEnabled = (Boolean) loadedArguments[0];
          boolean isIncoming = (Boolean) loadedArguments[1];
          boolean isOutgoing = (Boolean) loadedArguments[2];
          boolean isBusiness = (Boolean) loadedArguments[3];
          boolean isArabic = (Boolean) loadedArguments[4];
          String regionCode = (String) loadedArguments[5];
          // Kind 3 replaces the whole settings record from six positional arguments; a non-Boolean
          // at any of the first five indexes throws ClassCastException, and a null there throws on
          // unboxing.
          ModuleContext moduleContext = EngineModuleDefinition.requireModuleContext(this.shell);
          SharedPreferences.Editor editor = moduleContext.settings.edit();
          // The schema marker is rewritten as 1 with every save.
          editor.putInt("schema", 1);
          editor.putBoolean("enabled", isEnabled);
          editor.putBoolean("incoming", isIncoming);
          editor.putBoolean("outgoing", isOutgoing);
          editor.putBoolean("business", isBusiness);
          editor.putBoolean("arabic", isArabic);
          editor.putString("region", regionCode);
          editor.apply();
          // Listeners run after apply has queued the write; Android SharedPreferences already
          // return the new values in memory at that point.
          moduleContext.notifyChanged();
          return Unit.INSTANCE;
        }
        case 4: {
          Object[] loadedArguments = (Object[]) argument;
          String label = (String) loadedArguments[0];
          boolean enabled = (Boolean) loadedArguments[1];
          boolean persistent = (Boolean) loadedArguments[2];
          // Kind 4 engages the lock only when the subscription is active and the module is idle;
          // the checks run in that order, so an inactive subscription reports
          // subscription-required even when the module is busy, and otherwise the lock's own
          // result is returned.
          ModuleContext moduleContext = EngineModuleDefinition.requireModuleContext(this.shell);
          return !moduleContext.subscription.isActive() ? "subscription-required"
              : !moduleContext.isIdle() ? "idle-required" : moduleContext.lock.engage(label, enabled, persistent);
        }
        case 5: {
          Object[] loadedArguments = (Object[]) argument;
          String target = (String) loadedArguments[0];
          boolean preferWhatsAppBusiness = (Boolean) loadedArguments[1];
          // Kind 5 opens a chat for target unless the lock is held, in which case device-locked is
          // returned and nothing is launched; a missing Activity is checked before the lock.
          Activity activity = this.shell.appContext().currentActivity();
          Object result = null;
          if (activity != null) {
            if (EngineModuleDefinition.requireModuleContext(this.shell).lock.isLocked()) {
              result = "device-locked";
            } else {
              result = WhatsAppLauncher.open(activity, target, preferWhatsAppBusiness);
            }
          } else {
            Preconditions.illegalState("Required value was null.");
          }
          return result;
        }
        case 6: {
          Object[] loadedArguments = (Object[]) argument;
          boolean flag = (Boolean) loadedArguments[0];
          // Kind 6 asks the license scope for this React context to create a new challenge,
          // passing the flag through unchanged and returning the challenge to JS.
          LicenseStoreProvider licenseStoreProvider = ModuleScope.provider;
          ReactApplicationContext reactApplicationContext = this.shell.appContext().contextHolder.reactContext();
          Object result = null;
          if (reactApplicationContext != null) {
            result = licenseStoreProvider.get(reactApplicationContext).createChallenge(flag);
          } else {
            Preconditions.illegalState("Required value was null.");
          }
          return result;
        }
        case 7: {
          Object[] loadedArguments = (Object[]) argument;
          // Kind 7 takes the challenge id, the raw body and the HTTP status; the status may arrive
          // as any Number, such as a Double from JS, and intValue truncates it.
          String challengeId = (String) loadedArguments[0];
          String responseBody = (String) loadedArguments[1];
          int statusCode = ((Number) loadedArguments[2]).intValue();
          LicenseStoreProvider licenseStoreProvider = ModuleScope.provider;
          ReactApplicationContext reactApplicationContext = this.shell.appContext().contextHolder.reactContext();
          Object result = null;
          if (reactApplicationContext != null) {
            ModuleScope moduleScope = licenseStoreProvider.get(reactApplicationContext);
            // Holding the scope's monitor serializes concurrent kind 7 calls on the same scope, so
            // only one can consume the pending challenge.
            synchronized (moduleScope) {
              PendingChallenge pending = (PendingChallenge) moduleScope.pendingChallenge;
              // Only a response to the currently pending challenge is accepted.
              if (pending != null && pending.id.equals(challengeId)) {
                // The challenge is cleared before any validation, so a reply that then fails still
                // uses it up, and a retry with the same id gets STALE_RESPONSE.
                moduleScope.pendingChallenge = null;
                // Bodies longer than 32768 characters are rejected without parsing.
                if (responseBody.length() > 32768) {
                  return "INVALID_RESPONSE";
                }
                // Any exception inside becomes INVALID_RESPONSE: each Failed requirement check, a
                // missing JSON key, an unparsable instant, or a failed commit.
                try {
                  JSONObject response = new JSONObject(responseBody);
                  SharedPreferences preferences = (SharedPreferences) moduleScope.preferences;
                  // Only status 200 takes the success path; every other status goes to the error
                  // handling below, even when the body looks valid.
                  if (statusCode == 200) {
                    if (!Equality.areEqual(response.getString("status"), "active")) {
                      throw new IllegalArgumentException("Failed requirement.");
                    }
                    String token = response.getJSONObject("lease").getString("token");
                    LeaseIndex leaseIndex = moduleScope.leaseIndex();
                    // parseToken yields the lease fields, and the plain JSON fields below are
                    // cross-checked against them, so a body whose license id, version, end or
                    // expiry differs from the token, compared to the second, is refused.
                    LeaseRecord lease = leaseIndex.parseToken(token);
                    JSONObject license = response.getJSONObject("license");
                    JSONObject leaseJson = response.getJSONObject("lease");
                    if (!Equality.areEqual(license.getString("id"), lease.licenseId)
                        || license.getLong("version") != lease.version) {
                      throw new IllegalArgumentException("Failed requirement.");
                    }
                    if (Instant.parse(license.getString("endsAt")).getEpochSecond() != lease.endsAt
                        || Instant.parse(leaseJson.getString("expiresAt")).getEpochSecond() != lease.expiresAt) {
                      throw new IllegalArgumentException("Failed requirement.");
                    }
                    // The license must have been activated no later than the lease was issued,
                    // compared in epoch seconds.
                    if (Instant.parse(license.getString("activatedAt")).getEpochSecond() > lease.issuedAt) {
                      throw new IllegalArgumentException("Failed requirement.");
                    }
                    // The server clock may be up to 120 seconds past issuance and never before it:
                    // issuedAt 1000 with serverTime 1120 gives skew 120 and passes, while 1121
                    // gives 121 and fails.
                    long serverSkew = Instant.parse(response.getString("serverTime")).getEpochSecond() - lease.issuedAt;
                    if (0L > serverSkew || serverSkew >= 121L) {
                      throw new IllegalArgumentException("Failed requirement.");
                    }
                    // The stored lease is read before anything is written, for the replay and
                    // ordering checks below.
                    LeaseRecord storedLease = moduleScope.storedLease();
                    int challengeBoot = pending.bootCount;
                    // The challenge must come from the current boot, and a negative boot count is
                    // always refused.
                    if (challengeBoot < 0 || challengeBoot != moduleScope.bootCount()) {
                      throw new IllegalArgumentException("Failed requirement.");
                    }
                    // elapsedRealtime is monotonic within a boot, so once the boot matches the age
                    // is meaningful; the reply must arrive within 120000 ms of the challenge, and
                    // a negative age is refused.
                    long challengeAge = SystemClock.elapsedRealtime() - pending.elapsedAt;
                    if (0L > challengeAge || challengeAge >= 120001L) {
                      throw new IllegalArgumentException("Failed requirement.");
                    }
                    // revokedId is written by the 403 revocation path below; a lease for that
                    // license id is refused even with a 200 reply.
                    String revokedId = preferences.getString("revokedId", null);
                    String licenseId = lease.licenseId;
                    // A revoked license, another license, an older lease or a replayed lease is refused.
                    if (Equality.areEqual(revokedId, licenseId) || storedLease != null && (!storedLease.licenseId.equals(licenseId)
                        || lease.version < storedLease.version || lease.issuedAt < storedLease.issuedAt
                        || lease.nonce.equals(storedLease.nonce))) {
                      throw new IllegalArgumentException("Failed requirement.");
                    }
                    // Projects the saved server time forward to the moment of the challenge using
                    // the elapsed clock saved with it: server 5000000, elapsed 2000 and challenge
                    // elapsedAt 3500 give 5001500. It stays null after a reboot, when the
                    // challenge predates the save, or when the sum would overflow.
                    Long storedServerTime = null;
                    if (storedLease != null) {
                      long savedServer = preferences.getLong("server", 0L);
                      long savedElapsed = preferences.getLong("elapsed", 0L);
                      int savedBoot = preferences.getInt("boot", -1);
                      long challengeElapsed = pending.elapsedAt;
                      int pendingBoot = pending.bootCount;
                      if (pendingBoot >= 0 && pendingBoot == savedBoot && challengeElapsed >= savedElapsed) {
                        long delta = challengeElapsed - savedElapsed;
                        if (savedServer <= Long.MAX_VALUE - delta) {
                          storedServerTime = savedServer + delta;
                        }
                      }
                    }
                    // Server time at the challenge in milliseconds: the later of the issue time,
                    // converted from seconds, and the projection above, so it is never earlier
                    // than the projected saved time.
                    long serverTime = Math.max(lease.issuedAt * 1000L,
                        storedServerTime != null ? storedServerTime.longValue() : 0L);
                    long challengeElapsed = pending.elapsedAt;
                    int pendingBoot = pending.bootCount;
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    int currentBoot = moduleScope.bootCount();
                    // The state stays verification_required unless an estimate of the current
                    // server time can be made, which needs the same boot and a non-negative
                    // elapsed delta.
                    String state = "verification_required";
                    Long estimatedServerTime = null;
                    // Adds the time since the challenge: serverTime 5001500 with 800 ms elapsed
                    // gives 5002300; overflow leaves the estimate null.
                    if (currentBoot >= 0 && currentBoot == pendingBoot && elapsedRealtime >= challengeElapsed) {
                      long delta = elapsedRealtime - challengeElapsed;
                      if (serverTime <= Long.MAX_VALUE - delta) {
                        estimatedServerTime = delta + serverTime;
                      }
                    }
                    if (estimatedServerTime != null) {
                      long now = estimatedServerTime;
                      // endsAt is checked first, so a license past its end reads expired even when
                      // the lease expiry is later; between expiresAt and endsAt the state stays
                      // verification_required.
                      if (now >= lease.endsAt * 1000L) {
                        state = "expired";
                      } else if (now < lease.expiresAt * 1000L) {
                        state = "active";
                      }
                    }
                    // Only a lease that is active now is saved; any other state ends in
                    // INVALID_RESPONSE through the catch.
                    if (!state.equals("active")) {
                      throw new IllegalArgumentException("Failed requirement.");
                    }
                    // One synchronous commit stores the token with the server time, challenge
                    // elapsed time and boot that later projections start from, and clears any
                    // blocked state.
                    if (!preferences.edit().putString("token", token)
                        .putLong("server", serverTime).putLong("elapsed", challengeElapsed)
                        .putInt("boot", pendingBoot).remove("blocked").commit()) {
                      throw new IllegalStateException("Check failed.");
                    }
                    // Listeners run while the scope monitor is still held.
                    ChangeCallback changeCallback = (ChangeCallback) moduleScope.onChanged;
                    if (changeCallback != null) {
                      changeCallback.invoke();
                    }
                    return "OK";
                  }
                  // Error path: the server's error code is returned to JS when present, otherwise
                  // INVALID_RESPONSE.
                  JSONObject error = response.optJSONObject("error");
                  String errorCode;
                  if (error == null || (errorCode = error.optString("code")) == null) {
                    errorCode = "INVALID_RESPONSE";
                  }
                  // Blocking applies only when the challenge was made for the token still stored,
                  // so a reply about a lease already replaced changes nothing.
                  String pendingToken = pending.token;
                  if (pendingToken != null && pendingToken.equals(preferences.getString("token", null))) {
                    String blockedState;
                    // 403 with LICENSE_REVOKED or CODE_REVOKED gives revoked, 410 with
                    // LICENSE_EXPIRED gives expired, 401 with INVALID_LEASE gives
                    // verification_required; any other pair leaves storage untouched.
                    if (statusCode == 403 && Lists.asSet(new String[]{"LICENSE_REVOKED",
                        "CODE_REVOKED"}).contains(errorCode)) {
                      blockedState = "revoked";
                    } else if (statusCode == 410 && errorCode.equals("LICENSE_EXPIRED")) {
                      blockedState = "expired";
                    } else if (statusCode == 401 && errorCode.equals("INVALID_LEASE")) {
                      blockedState = "verification_required";
                    } else {
                      blockedState = null;
                    }
                    if (blockedState != null) {
                      SharedPreferences.Editor sharedPreferencesEditor = preferences.edit()
                          .putString("blocked", blockedState);
                      // Revocation also records the stored lease's license id, or null when none
                      // is stored, which removes the key; the 200 path checks this id to refuse
                      // that license.
                      if (blockedState.equals("revoked")) {
                        LeaseRecord currentLease = moduleScope.storedLease();
                        String revokedLicenseId = null;
                        if (currentLease != null) {
                          revokedLicenseId = currentLease.licenseId;
                        }
                        sharedPreferencesEditor.putString("revokedId", revokedLicenseId);
                      }
                      if (!sharedPreferencesEditor.commit()) {
                        throw new IllegalStateException("Check failed.");
                      }
                      ChangeCallback changeCallback = (ChangeCallback) moduleScope.onChanged;
                      if (changeCallback != null) {
                        changeCallback.invoke();
                      }
                    }
                  }
                  result = errorCode;
                } catch (Exception exception) {
                  result = "INVALID_RESPONSE";
                }
                return result;
              }
              // Reached when nothing is pending or the id differs; the pending challenge is left
              // as it was.
              result = "STALE_RESPONSE";
            }
          } else {
            Preconditions.illegalState("Required value was null.");
          }
          return result;
        }
        case 8:
          // Kind 8 ignores its argument and returns the call log summary map.
          return readCallLogStatus(argument);
        case 9:
          // Kinds 9, 10 and 13 return snapshots built by the module context, and kind 14 clears
          // its diagnostics.
          return EngineModuleDefinition.requireModuleContext(this.shell).statusSnapshot();
        case 10:
          return EngineModuleDefinition.requireModuleContext(this.shell).permissionSnapshot();
        case 11: {
          // Kind 11 reports the license state of the scope tied to the current React context.
          LicenseStoreProvider licenseStoreProvider = ModuleScope.provider;
          ReactApplicationContext reactApplicationContext = this.shell.appContext().contextHolder.reactContext();
          Object result = null;
          if (reactApplicationContext != null) {
            result = licenseStoreProvider.get(reactApplicationContext).licenseState();
          } else {
            Preconditions.illegalState("Required value was null.");
          }
          return result;
        }
        case 12: {
          // Kind 12 returns the preferences JSON string saved by kind 1.
          Context context = this.shell.appContext().contextHolder.reactContext();
          Object result = null;
          if (context != null) {
            result = context.getSharedPreferences("app-shell", Context.MODE_PRIVATE).getString("preferences", null);
            SharedPreferences legacyPreferences = context.getSharedPreferences("phase0", Context.MODE_PRIVATE);
            // With nothing saved, the language is ar or en from the phase0 arabic flag when that
            // key exists, otherwise system, and the default document carries schemaVersion 1.
            if (result == null) {
              // Defaults derived from the older language setting.
              result = new JSONObject().put("schemaVersion", 1)
                  .put("language",
                      legacyPreferences.contains("arabic")
                          ? legacyPreferences.getBoolean("arabic", false) ? "ar" : "en" : "system")
                  .put("welcomeSeen", false).toString();
            }
          } else {
            Preconditions.illegalState("Required value was null.");
          }
          return result;
        }
        case 13:
          return EngineModuleDefinition.requireModuleContext(this.shell).diagnosticsSnapshot();
        case 14:
          EngineModuleDefinition.requireModuleContext(this.shell).clearDiagnostics();
          return Unit.INSTANCE;
        case 15: {
          // Kind 15 returns the RoleStatus result unless it is not-granted, in which case the role
          // request screen starts with request code 4100 and requested is returned.
          Activity activity = this.shell.appContext().currentActivity();
          Object result = null;
          if (activity != null) {
            result = "role-error";
            // Any runtime failure, such as no activity able to handle the request, is reported as
            // role-error instead of being thrown.
            try {
              if (!RoleStatus.check(activity).equals("not-granted")) {
                result = RoleStatus.check(activity);
              } else {
                activity.startActivityForResult(
                    RoleRequests.createRequestIntent(activity.getSystemService(RoleManager.class)), 4100);
                result = "requested";
              }
            } catch (RuntimeException e) {
              // Result stays "role-error".
            }
          } else {
            Preconditions.illegalState("Required value was null.");
          }
          return result;
        }
        case 16: {
          // Kind 16 opens the system screen for the draw-over-other-apps permission, scoped to
          // this package through a package: URI; requested means only that the screen was started,
          // not that the permission was granted.
          Activity activity = this.shell.appContext().currentActivity();
          Object result = null;
          if (activity != null) {
            result = "settings-error";
            try {
              activity.startActivity(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                  Uri.parse("package:" + activity.getPackageName())));
              result = "requested";
            } catch (RuntimeException e) {
              // Result stays "settings-error".
            }
          } else {
            Preconditions.illegalState("Required value was null.");
          }
          return result;
        }
        default: {
          // Every kind outside 0 to 16 releases the lock with reason dismissed.
          EngineModuleDefinition.requireModuleContext(this.shell).lock.release("dismissed");
          return Unit.INSTANCE;
        }
      }
    } catch (Throwable throwable) {
      // sneakyThrow itself throws, so this throw is never reached, but it lets invoke end without
      // a return value.
      throw sneakyThrow(throwable);
    }
  }

  /**
   * Builds a reduced summary of the newest call log entry, records its result on the module
   * context and notifies listeners. With an inactive subscription only a result key is returned,
   * and that early return skips recording and notification.
   */
  private final Object readCallLogStatus(Object object) {
    try {
      ModuleContext moduleContext = EngineModuleDefinition.requireModuleContext(this.shell);
      if (!moduleContext.subscription.isActive()) {
        return MapsKt.mapOf(new Pair<>("result", "subscription-required"));
      }
      Context context = moduleContext.context;
      String storedRegion = moduleContext.settings.getString("region", null);
      String permission;
      // permission reflects only the runtime grant; result can still be calllog-denied if the
      // query itself throws SecurityException.
      if (context.checkSelfPermission("android.permission.READ_CALL_LOG") == PackageManager.PERMISSION_GRANTED) {
        permission = "granted";
      } else {
        permission = "needs-permission";
      }
      Map map;
      if (context.checkSelfPermission("android.permission.READ_CALL_LOG") == PackageManager.PERMISSION_GRANTED) {
        // MIN_VALUE matches no call type constant, so direction stays unknown when no row or
        // column is read.
        int callType = Integer.MIN_VALUE;
        int entryCount = 0;
        String number = null;
        boolean denied = false;
        boolean failed = false;
        try {
          // Only the most recent call log entry is read.
          Cursor query = context.getContentResolver()
              .query(CallLog.Calls.CONTENT_URI, new String[]{"number", "type"}, null, null,
                  "date DESC LIMIT 1");
          // A null cursor counts as a failure, not as an empty log.
          if (query == null) {
            failed = true;
          } else {
            try {
              // The limit in the sort clause keeps entryCount at most 1, and 0 yields
              // calllog-empty.
              entryCount = query.getCount();
              if (query.moveToFirst()) {
                int numberColumn = query.getColumnIndex("number");
                int typeColumn = query.getColumnIndex("type");
                // If either column is missing, the row still counts but number and type stay
                // unset, giving calllog-ok with direction unknown and number form none.
                if (numberColumn >= 0 && typeColumn >= 0) {
                  number = query.getString(numberColumn);
                  callType = query.getInt(typeColumn);
                }
              }
            } catch (Throwable th) {
              // The cursor is closed before a read failure propagates to the catches below.
              CloseableKt.closeFinally(query, th);
              throw th;
            }
            query.close();
          }
        } catch (SecurityException e) {
          denied = true;
        } catch (RuntimeException e) {
          failed = true;
        }
        // A number that normalizes without a region counts as e164 and one that needs the stored
        // region as national; e164 wins when both apply.
        boolean isE164 = number != null && PhoneNumbers.normalize(number, null) != null;
        boolean isNational = number != null && storedRegion != null
            && PhoneNumbers.normalize(number, storedRegion) != null;
        // The display form prefers the region-based normalization and falls back to the regionless
        // one.
        String formatted = PhoneNumbers.normalize(number, storedRegion);
        if (formatted == null) {
          formatted = PhoneNumbers.normalize(number, null);
        }
        // Precedence: denied beats failed, failed beats empty, and otherwise the result is
        // calllog-ok.
        String resultValue = !denied ? failed ? "calllog-error" : entryCount == 0 ? "calllog-empty" : "calllog-ok"
            : "calllog-denied";
        String direction = "unknown";
        switch (callType) {
          case CallLog.Calls.INCOMING_TYPE:
            direction = "incoming";
            break;
          case CallLog.Calls.OUTGOING_TYPE:
            direction = "outgoing";
            break;
          case CallLog.Calls.MISSED_TYPE:
            direction = "missed";
            break;
          case CallLog.Calls.VOICEMAIL_TYPE:
            direction = "voicemail";
            break;
          case CallLog.Calls.REJECTED_TYPE:
            direction = "rejected";
            break;
          case CallLog.Calls.BLOCKED_TYPE:
            direction = "blocked";
            break;
          case CallLog.Calls.ANSWERED_EXTERNALLY_TYPE:
            direction = "answered-externally";
            break;
          default:
            break;
        }
        // A blank or absent number gives none regardless of normalization.
        String numberForm = number != null && !StringsKt.isBlank(number)
            ? isE164 ? "e164" : isNational ? "national" : "other" : "none";
        String maskedNumber = "none";
        if (formatted != null) {
          int length = formatted.length();
          // Only the last two characters survive: +441234 becomes ***34, a one-character value
          // keeps that character, and an empty one leaves just ***.
          maskedNumber = "***".concat(formatted.substring(length - Math.min(length, 2)));
        }
        map = MapsKt.mapOf(new Pair<>("permission", permission), new Pair<>("result", resultValue),
            new Pair<>("direction", direction), new Pair<>("numberForm", numberForm),
            new Pair<>("maskedNumber", maskedNumber));
      } else {
        // Without the permission no query runs and every field takes its neutral value.
        map = MapsKt.mapOf(new Pair<>("permission", permission), new Pair<>("result", "calllog-denied"),
            new Pair<>("direction", "unknown"), new Pair<>("numberForm", "none"),
            new Pair<>("maskedNumber", "none"));
      }
      // Both branches record their result and notify listeners before the map is returned;
      // calllog-error covers a map without a result string.
      String result = (String) map.get("result");
      moduleContext.recordCallLogResult(result != null ? result : "calllog-error");
      moduleContext.notifyChanged();
      return map;
    } catch (Throwable th) {
      throw sneakyThrow(th);
    }
  }

  /**
   * The cast to an unchecked type parameter lets any Throwable, checked ones included, be thrown
   * from a method that declares none; the RuntimeException return type lets callers write throw
   * sneakyThrow(t).
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
