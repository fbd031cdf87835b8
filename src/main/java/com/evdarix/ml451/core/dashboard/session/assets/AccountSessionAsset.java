/*
 * Keeps kiosk members signed in from credentials held in the session and in the persisted
 * "UserCredentials" map. On the first interaction the asset registers a reactive callback. Each
 * time the session changes, that callback compares the credentials under the observed session key
 * with the stored ones, saves any change and starts authentication for that credential key. A key
 * that carries a ready member map is applied directly on the task manager. Otherwise login,
 * password and database go through a member-authenticate operation whose callbacks are also queued
 * on the task manager. Every path writes the authenticated, login and info values under the
 * asset's prefixed keys, updates the shared member registry and posts catalog and consumable
 * refresh notifications.
 */
package com.evdarix.ml451.core.dashboard.session.assets;

import android.util.Log;

import com.evdarix.kioskcore.operation.DefaultOperation;
import com.evdarix.kioskcore.operation.KioskCoreContext;
import com.evdarix.kioskcore.operation.member.MemberAuhenticateOperation;
import com.evdarix.kioskcore.utils.Maps;
import com.evdarix.ml451.core.additions.DeepCopy;
import com.evdarix.ml451.core.additions.NotificationCenter;
import com.evdarix.ml451.core.additions.UserDefaults;
import com.evdarix.ml451.core.additions.ValueHolder;
import com.evdarix.ml451.core.additions.object.ExtendedObject;
import com.evdarix.ml451.core.session.SessionAsset;
import com.evdarix.ml451.core.session.SessionBridge;
import com.evdarix.ml451.core.session.SessionContext;
import com.evdarix.ml451.core.widget.base.WidgetConfig;
import com.evdarix.ml451.core.widget.base.WidgetView;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AccountSessionAsset extends SessionAsset {

    @SuppressWarnings("unchecked")
    @Override
    public void interact(SessionBridge bridge, final Map<String, Object> params, WidgetView widget, final String name) {
        // Setup is guarded on the bridge being unset, so a later call made when a bridge is
        // already present registers no second observer or reactive callback.
        if (getBridge() == null) {
            super.interact(bridge, params, widget, name);
            Log.i("451", "INIT ACCOUNT ASSET");
            // Authentication paths post "RefreshCatalogAsset" with this name as the
            // notificationName in its info. This observer therefore runs the configured success or
            // error callback with the posted value once that catalog refresh reports it has ended.
            observeNotification("EndRefreshCatalogAfterAuthenticate", new NotificationCenter.NotificationObserver(this) {
                @Override
                public void run(Object value) {
                    executeSuccessOrErrorCallback(mParams.get("success"), mParams.get("error"), getVariables(), (Map) value);
                }
            });
            // The reactive credential handling exists only when the "observe" parameter names a
            // session key, for example "account", whose sub-keys are credential keys.
            if (mParams.get("observe") != null) {
                // True only during the first run of the reactive callback. It is held in a
                // ValueHolder because the anonymous callback cannot reassign a captured local.
                final ValueHolder firstLoop = new ValueHolder(Boolean.valueOf(true));
                final String observe = (String) mParams.get("observe");
                String database = (String) mParams.get("database");
                // Falls back to the global "settings.database" setting. The result is later filled
                // into stored credentials that have no database of their own.
                if (database == null) {
                    database = (String) WidgetConfig.get("settings.database");
                }
                final String defaultDatabase = database;
                addReactiveCallback(new SessionContext.SessionContextRunCallback() {
                    @Override
                    public void run(Object context, SessionContext sessionContext) {
                        Map<String, Object> memberMapping;
                        // The stored map is deep-copied, so edits to memberMapping reach
                        // persistence only through the explicit save below.
                        Object tmp_ = UserDefaults.load(getActivity(), "UserCredentials");
                        if (tmp_ != null) {
                            memberMapping = (Map) DeepCopy.of((Map) tmp_);
                        } else {
                            memberMapping = new HashMap();
                        }
                        Map<String, Object> credentialsMapping = (Map) sessionContext.get(observe);
                        // On the first run only, when the session has nothing under the observed
                        // key but storage does, each stored entry is copied into the session
                        // before the map is read again. For example, with observe "account" and
                        // stored {"main": {...}}, the entry is written to "account.main".
                        if (credentialsMapping == null && memberMapping.size() > 0 && ((Boolean) firstLoop.value).booleanValue()) {
                            for (String key : memberMapping.keySet()) {
                                sessionContext.put(String.valueOf(observe) + "." + key, DeepCopy.of(memberMapping.get(key)));
                            }
                            credentialsMapping = (Map) sessionContext.get(observe);
                        }
                        // The instanceof test also rejects null, so nothing is authenticated when
                        // the session has no credentials and nothing was seeded.
                        if (credentialsMapping instanceof Map) {
                            for (String key : credentialsMapping.keySet()) {
                                Object member = sessionContext.get(String.valueOf(observe) + "." + key + ".member");
                                // A member map under "<observe>.<key>.member" bypasses the
                                // credential comparison and storage entirely and is applied as-is
                                // by authenticateMember.
                                if (member != null) {
                                    authenticateMember((Map) member, key);
                                } else {
                                    Object uniqueID = sessionContext.get(String.valueOf(observe) + "." + key + ".id");
                                    // The id is taken from the session when present. Otherwise a
                                    // new lowercase random UUID is generated for this run.
                                    if (uniqueID == null) {
                                        uniqueID = UUID.randomUUID().toString().toLowerCase();
                                    }
                                    Object login = sessionContext.get(String.valueOf(observe) + "." + key + ".login");
                                    Object password = sessionContext.get(String.valueOf(observe) + "." + key + ".password");
                                    Object database = sessionContext.get(String.valueOf(observe) + "." + key + ".database");
                                    Map<String, Object> credential = null;
                                    // A credential is built only when login, password and database
                                    // are all present. The result is deep-copied so later session
                                    // changes cannot alter it.
                                    if (!(login == null || password == null || database == null)) {
                                        credential = (Map) DeepCopy.of(Maps.asMap("login", login, "password", password, "database", database, "id", uniqueID));
                                    }
                                    // On the first run, an incomplete session credential is
                                    // replaced by the stored entry, which is also written back
                                    // into the session under "<observe>.<key>".
                                    if (credential == null && ((Boolean) firstLoop.value).booleanValue()) {
                                        credential = (Map) memberMapping.get(key);
                                        sessionContext.put(String.valueOf(observe) + "." + key, credential);
                                    }
                                    Map<String, Object> oldCredential = (Map) memberMapping.get(key);
                                    // A stored entry saved without a database gets the default one
                                    // here, so it is compared on the same footing as a session
                                    // credential that includes a database.
                                    if (!(oldCredential == null || oldCredential.get("database") != null)) {
                                        oldCredential.put("database", defaultDatabase);
                                    }
                                    // Saves and authenticates when the credential differs from the
                                    // stored one. It also does so on the first run whenever a
                                    // credential exists, so stored credentials are re-checked at
                                    // startup. A null credential that replaces a stored entry is
                                    // saved as null, and authenticateForKey then takes its logout
                                    // path.
                                    if (!ExtendedObject.areEqual(credential, oldCredential) || (credential != null && ((Boolean) firstLoop.value).booleanValue())) {
                                        memberMapping.put(key, credential);
                                        UserDefaults.save(AccountSessionAsset.this.getActivity(), "UserCredentials", memberMapping);
                                        authenticateForKey(key);
                                    }
                                }
                            }
                        }
                        // Cleared only after every key has been processed, so seeding and the
                        // first-run fallbacks apply to the whole first pass and never again.
                        firstLoop.value = Boolean.valueOf(false);
                    }
                }, getSession());
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void authenticateMember(final Map<String, Object> memberIn, final String key) {
        getTaskManager().add(new Runnable() {
            @Override
            public void run() {
                Object newInfo;
                boolean logout = false;
                if (!(memberIn instanceof Map)) {
                    logout = true;
                }
                // An empty member map is treated as an explicit sign-out for this key.
                if (memberIn.size() == 0) {
                    logout = true;
                }
                if (logout) {
                    // The session values are written only when the asset has a target. The
                    // registry removal and the refresh notifications happen either way.
                    if (AccountSessionAsset.this.getTarget() != null) {
                        AccountSessionAsset.this.getSession()
                                .putAll(Maps.asMap(AccountSessionAsset.this.getPrefixedKey(new StringBuilder(String.valueOf(key)).append(".authenticated").toString()), BigDecimal.ZERO, AccountSessionAsset.this.getPrefixedKey(new StringBuilder(String.valueOf(key)).append(".login").toString()), "", AccountSessionAsset.this
                                        .getPrefixedKey(new StringBuilder(String.valueOf(key)).append(".info").toString()), new HashMap()));
                    }
                    KioskCoreContext.defaultContext().removeMemberForKey(key);
                    // The logout flag and the notificationName ride in the info, so the observer
                    // registered in interact runs the callbacks once the catalog refresh ends.
                    NotificationCenter.defaultCenter().post("RefreshCatalogAsset",
                            Maps.asMap("info", Maps.asMap("refreshAfterProcess", Boolean.valueOf(true), "notificationName", "EndRefreshCatalogAfterAuthenticate", "logout", Boolean.valueOf(true))));
                    NotificationCenter.defaultCenter().post("RefreshConsumableAsset");
                    return;
                }
                // The previous member is read before addMember replaces it, so the change check
                // compares against the old registry entry.
                Map<String, Map<String, Object>> members = KioskCoreContext.defaultContext().getMembersMap();
                Object previousMember = members.get(key);
                if (memberIn instanceof Map) {
                    Object info = memberIn.get("info");
                    if (info == null) {
                        newInfo = new HashMap();
                    } else {
                        newInfo = info;
                    }
                    KioskCoreContext.defaultContext().addMember(key, memberIn);
                    if (AccountSessionAsset.this.getTarget() != null) {
                        String userName = "";
                        if (memberIn.get("login") instanceof String) {
                            userName = (String) memberIn.get("login");
                        }
                        AccountSessionAsset.this.getSession()
                                .putAll(Maps.asMap(AccountSessionAsset.this.getPrefixedKey(new StringBuilder(String.valueOf(key)).append(".authenticated").toString()), BigDecimal.ONE, AccountSessionAsset.this.getPrefixedKey(new StringBuilder(String.valueOf(key)).append(".login").toString()), userName, AccountSessionAsset.this
                                        .getPrefixedKey(new StringBuilder(String.valueOf(key)).append(".info").toString()), newInfo));
                    }
                    AccountSessionAsset.this.triggerWidgetEvent("load", Maps.asMap("member", memberIn));
                    // An unchanged member posts no refresh, so re-applying the same map does not
                    // reload the catalog or run the callbacks a second time.
                    if (!ExtendedObject.areEqual(memberIn, previousMember)) {
                        NotificationCenter.defaultCenter().post("RefreshCatalogAsset",
                                Maps.asMap("info", Maps.asMap("refreshAfterProcess", Boolean.valueOf(true), "notificationName", "EndRefreshCatalogAfterAuthenticate", "member", memberIn)));
                        NotificationCenter.defaultCenter().post("RefreshConsumableAsset");
                    }
                    return;
                }
                KioskCoreContext.defaultContext().removeMemberForKey(key);
                if (AccountSessionAsset.this.getTarget() != null) {
                    AccountSessionAsset.this.getSession()
                            .putAll(Maps.asMap(AccountSessionAsset.this.getPrefixedKey(new StringBuilder(String.valueOf(key)).append(".authenticated").toString()), BigDecimal.ZERO, AccountSessionAsset.this.getPrefixedKey(new StringBuilder(String.valueOf(key)).append(".login").toString()), "", AccountSessionAsset.this
                                    .getPrefixedKey(new StringBuilder(String.valueOf(key)).append(".info").toString()), new HashMap()));
                }
                AccountSessionAsset.this.triggerWidgetEvent("error", Maps.asMap("error", "Authentication failed."));
                if (previousMember instanceof Map) {
                    NotificationCenter.defaultCenter().post("RefreshCatalogAsset");
                    NotificationCenter.defaultCenter().post("RefreshConsumableAsset");
                }
                AccountSessionAsset.this.executeSuccessOrErrorCallback(AccountSessionAsset.this.mParams.get("success"), AccountSessionAsset.this.mParams.get("error"), AccountSessionAsset.this.getVariables(), Maps.asMap("error", "Authentication failed."));
            }
        }, false);
    }

    /**
     * Authenticates one key from the persisted credentials rather than from the session. The
     * stored entry is deep-copied first. The key is signed out when the entry is not a map, when
     * login, password or database is not a String, or when login and password are both empty. For
     * example, {"login": "", "password": "", "database": "d"} signs out, while an empty login with
     * a non-empty password is still sent to the server.
     */
    private void authenticateForKey(final String key) {
        Object credential = null;
        Object tmp_ = UserDefaults.load(getActivity(), "UserCredentials");
        if (tmp_ instanceof Map) {
            credential = ((Map) tmp_).get(key);
        }
        if (credential != null) {
            credential = DeepCopy.of(credential);
        }
        boolean logout = false;
        if (!(credential instanceof Map)) {
            logout = true;
        } else if (!(((Map) credential).get("login") instanceof String)) {
            logout = true;
        } else if (!(((Map) credential).get("password") instanceof String)) {
            logout = true;
        } else if (!(((Map) credential).get("database") instanceof String)) {
            logout = true;
        } else if (((String) ((Map) credential).get("login")).length() == 0 && ((String) ((Map) credential).get("password")).length() == 0) {
            logout = true;
        }
        Map<String, Map<String, Object>> members = KioskCoreContext.defaultContext().getMembersMap();
        // Captured before the operation starts, so both callbacks compare against the registry as
        // it stood when the request was made.
        final Object previousMember = members.get(key);
        // This is the same sign-out sequence as in authenticateMember: clear the session values,
        // drop the member and post refreshes carrying the logout flag.
        if (logout) {
            if (getTarget() != null) {
                getSession()
                        .putAll(Maps.asMap(getPrefixedKey(new StringBuilder(String.valueOf(key)).append(".authenticated").toString()), BigDecimal.ZERO, getPrefixedKey(new StringBuilder(String.valueOf(key)).append(".login").toString()), "", getPrefixedKey(new StringBuilder(String.valueOf(key)).append(".info").toString()), new HashMap()));
            }
            KioskCoreContext.defaultContext().removeMemberForKey(key);
            NotificationCenter.defaultCenter().post("RefreshCatalogAsset",
                    Maps.asMap("info", Maps.asMap("refreshAfterProcess", Boolean.valueOf(true), "notificationName", "EndRefreshCatalogAfterAuthenticate", "logout", Boolean.valueOf(true))));
            NotificationCenter.defaultCenter().post("RefreshConsumableAsset");
            return;
        }
        final Map<String, Object> memberCredential = (Map) credential;
        MemberAuhenticateOperation accountAuthenticate = new MemberAuhenticateOperation(getActivity());
        accountAuthenticate.setLogin((String) memberCredential.get("login"));
        accountAuthenticate.setPassword((String) memberCredential.get("password"));
        accountAuthenticate.setDatabaseMID((String) memberCredential.get("database"));
        accountAuthenticate.setCacheTime(3600);
        accountAuthenticate.setCallback(new DefaultOperation.BaseOperationCallback() {
            @Override
            public void onOperationSuccess(DefaultOperation operation, final Map<String, Object> result) {
                // The operation callbacks queue their work on the task manager instead of acting
                // directly in the callback.
                AccountSessionAsset.this.getTaskManager().add(new Runnable() {
                    @Override
                    public void run() {
                        Map<String, Object> newInfo;
                        Log.i("451", "Success MemberAuthenticateOperation");
                        // The registered member holds only the mid and sync returned by the
                        // server. The login shown in the session comes from the stored credential
                        // instead.
                        Map<String, Object> member = Maps.asMap("mid", result.get("mid"), "sync", result.get("sync"));
                        // A missing info becomes an empty map, so the session's info value is a
                        // map after a successful sign-in.
                        Map<String, Object> info = result.get("info") == null ? Collections.EMPTY_MAP : (Map) result.get("info");
                        if (member != null) {
                            KioskCoreContext.defaultContext().addMember(key, member);
                            if (AccountSessionAsset.this.getTarget() != null) {
                                newInfo = info;
                                AccountSessionAsset.this.getSession()
                                        .putAll(Maps.asMap(AccountSessionAsset.this.getPrefixedKey(new StringBuilder(String.valueOf(key)).append(".authenticated").toString()), BigDecimal.ONE, AccountSessionAsset.this.getPrefixedKey(new StringBuilder(String.valueOf(key)).append(".login").toString()), memberCredential.get("login"), AccountSessionAsset.this
                                                .getPrefixedKey(new StringBuilder(String.valueOf(key)).append(".info").toString()), newInfo));
                            }
                            AccountSessionAsset.this.triggerWidgetEvent("load", Maps.asMap("member", member));
                            // The refresh is posted, and the success callback later triggered,
                            // only when the mid/sync pair differs from the member registered
                            // before the request.
                            if (!ExtendedObject.areEqual(member, previousMember)) {
                                NotificationCenter.defaultCenter().post("RefreshCatalogAsset",
                                        Maps.asMap("info", Maps.asMap("refreshAfterProcess", Boolean.valueOf(true), "notificationName", "EndRefreshCatalogAfterAuthenticate", "member", member)));
                                NotificationCenter.defaultCenter().post("RefreshConsumableAsset");
                            }
                            return;
                        }
                        KioskCoreContext.defaultContext().removeMemberForKey(key);
                        if (AccountSessionAsset.this.getTarget() != null) {
                            AccountSessionAsset.this.getSession()
                                    .putAll(Maps.asMap(AccountSessionAsset.this.getPrefixedKey(new StringBuilder(String.valueOf(key)).append(".authenticated").toString()), BigDecimal.ZERO, AccountSessionAsset.this.getPrefixedKey(new StringBuilder(String.valueOf(key)).append(".login").toString()), "", AccountSessionAsset.this
                                            .getPrefixedKey(new StringBuilder(String.valueOf(key)).append(".info").toString()), new HashMap()));
                        }
                        AccountSessionAsset.this.triggerWidgetEvent("error", Maps.asMap("error", "Authentication failed."));
                        if (previousMember instanceof Map) {
                            NotificationCenter.defaultCenter().post("RefreshCatalogAsset");
                            NotificationCenter.defaultCenter().post("RefreshConsumableAsset");
                        }
                        AccountSessionAsset.this.executeSuccessOrErrorCallback(AccountSessionAsset.this.mParams.get("success"), AccountSessionAsset.this.mParams.get("error"), AccountSessionAsset.this.getVariables(), Maps.asMap("error", "Authentication failed."));
                    }
                }, false);
            }

            @Override
            public void onOperationFailed(DefaultOperation operation, final Map<String, Object> error) {
                AccountSessionAsset.this.getTaskManager().add(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("451", "Error MemberAuthenticateOperation");
                        // On failure the member is dropped, the session is reset and the error
                        // event carries the operation's error map.
                        KioskCoreContext.defaultContext().removeMemberForKey(key);
                        if (AccountSessionAsset.this.getTarget() != null) {
                            AccountSessionAsset.this.getSession()
                                    .putAll(Maps.asMap(AccountSessionAsset.this.getPrefixedKey(new StringBuilder(String.valueOf(key)).append(".authenticated").toString()), BigDecimal.ZERO, AccountSessionAsset.this.getPrefixedKey(new StringBuilder(String.valueOf(key)).append(".login").toString()), "", AccountSessionAsset.this
                                            .getPrefixedKey(new StringBuilder(String.valueOf(key)).append(".info").toString()), new HashMap()));
                        }
                        AccountSessionAsset.this.triggerWidgetEvent("error", Maps.asMap("error", error));
                        // Dependent assets are refreshed only if a member was registered before,
                        // since otherwise the catalog had no member-specific state to clear.
                        if (previousMember instanceof Map) {
                            NotificationCenter.defaultCenter().post("RefreshCatalogAsset");
                            NotificationCenter.defaultCenter().post("RefreshConsumableAsset");
                        }
                        // The refresh posted above carries no notificationName, so the error
                        // callback is run directly here rather than through the observer.
                        AccountSessionAsset.this.executeSuccessOrErrorCallback(AccountSessionAsset.this.mParams.get("success"), AccountSessionAsset.this.mParams.get("error"), AccountSessionAsset.this.getVariables(), Maps.asMap("error", error));
                    }
                }, false);
            }
        });
        // Started only after the callback is attached, so no result can arrive without a handler.
        accountAuthenticate.start();
    }
}
