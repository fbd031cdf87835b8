/*
 * Answers a script's request for an issue, identified by the "mid" of its "issue" map, with the
 * step that fits the issue's state. An issue already in the Library is opened when available,
 * stopped when downloading or queued, and downloaded when paused or empty. An issue not in the
 * Library and not a preview is added and downloaded when the user holds the right or its parent
 * allows it; otherwise it is bought first. handleAction drops duplicates with two static locks and
 * queues the decision; opening runs prepareAndReadIssue, then readIssue, and results reach scripts
 * as (result, stage, raw issue data).
 */
package com.evdarix.ml451.core.dashboard.session.actions;

import android.util.Log;

import com.evdarix.kioskcore.library.Library;
import com.evdarix.kioskcore.library.LibraryIssue;
import com.evdarix.kioskcore.operation.DefaultOperation;
import com.evdarix.kioskcore.operation.KioskCoreContext;
import com.evdarix.kioskcore.operation.inapppurchase.IssuePurchaseOperation;
import com.evdarix.kioskcore.utils.Booleans;
import com.evdarix.kioskcore.utils.Lists;
import com.evdarix.kioskcore.utils.Maps;
import com.evdarix.ml451.core.additions.Files;
import com.evdarix.ml451.core.additions.NotificationCenter;
import com.evdarix.ml451.core.additions.Strings;
import com.evdarix.ml451.core.additions.Timeout;
import com.evdarix.ml451.core.dashboard.session.assets.CatalogSessionAsset;
import com.evdarix.ml451.core.dashboard.session.assets.IssueSessionAsset;
import com.evdarix.ml451.core.dashboard.session.assets.ReaderSessionAsset;
import com.evdarix.ml451.core.session.Session;
import com.evdarix.ml451.core.session.SessionAction;
import com.evdarix.ml451.core.session.SessionAsset;
import com.evdarix.ml451.core.session.SessionBridge;
import com.evdarix.ml451.core.widget.base.WidgetConfig;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunctionsManager;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RequestIssueSessionAction extends SessionAction {
    /**
     * Mids with a request accepted in the last 2000 ms, shared by all instances. handleAction adds
     * the mid and a Timeout removes it again, so a second request for the same issue inside that
     * window is dropped, while other issues still go through. Wrapped as a synchronized set, so
     * add, contains and the timed remove each take the set's lock.
     */
    private static final Set<String> sLockedMids = Collections.synchronizedSet(new HashSet<String>());
    /**
     * True while an issue is being opened. prepareAndReadIssue sets it, and every return path
     * after that clears it, readIssue's included. While it is set, handleAction drops every
     * request and prepareAndReadIssue returns at once, so only one issue opens at a time.
     */
    private static boolean sAllIssueRequestsLocked = false;

    @Override
    public void handleAction(final SessionBridge bridge, final Map<String, Object> params, final WidgetView widget, final String target) {
        super.handleAction(bridge, params, widget, target);

        final String issueMID, consumableMID;

        // Define variables
        issueMID = (params.get("issue") instanceof Map) ? (String)((Map<String, Object>)params.get("issue")).get("mid") : null;
        // consumableMID stays null unless the params carry a "consumable" map. It is used only by
        // the purchase path, where it also decides whether consumables are refreshed.
        consumableMID = (params.get("consumable") instanceof Map) ? (String)((Map<String, Object>)params.get("consumable")).get("mid") : null;

        // Dropped requests get neither a success nor an error callback. Example: a second request
        // for the same mid 500 ms after the first finds the mid still in sLockedMids and only
        // releases the action.
        if (issueMID == null || sLockedMids.contains(issueMID) || sAllIssueRequestsLocked) {
            this.release();
            return;
        }

        // issueMID is non-null here, so "issue" was a Map and this cast holds.
        final Map<String, Object> issueData = ((Map<String, Object>)params.get("issue"));

        // Prevent unexpected double triggers
        sLockedMids.add(issueMID);
        final String lockedIssueMID = issueMID;
        final String lockedConsumableMID = consumableMID;
        // The lock is purely time-based: the mid is freed 2000 ms after acceptance whether or not
        // the download, purchase or reader opening has finished.
        Timeout.set(new Runnable() {
            @Override
            public void run() {
                RequestIssueSessionAction.sLockedMids.remove(lockedIssueMID);
            }
        }, 2000);

        // Looked up on the calling thread before the task is queued, and the task branches on this
        // snapshot. Null means the Library does not hold the mid yet, and the task then works from
        // the catalog data in issueData.
        final LibraryIssue issue = Library.getInstance().getIssueForMID(issueMID);

        // The decision runs as a queued task. A known issue whose status is none of the five
        // tested below, or an absent issue that issueData marks as a preview, matches no branch
        // and ends with no callback.
        getTaskManager().add(new Runnable() {
            @Override
            public void run() {
                final Library library = Library.getInstance();

                if (issue != null) {
                    // The only branch that opens the reader; the result is reported with stage
                    // "open_reader".
                    if (issue.getContentStatus() == LibraryIssue.ContentStatus.Available) {
                        RequestIssueSessionAction.this.prepareAndReadIssue(issue, params.get("success"), params.get("error"), RequestIssueSessionAction.this.getVariables());
                    } else if (issue.getContentStatus() == LibraryIssue.ContentStatus.Downloading || issue.getContentStatus() == LibraryIssue.ContentStatus.Queued) {
                        issue.stopDownload();
                    } else if (issue.getContentStatus() == LibraryIssue.ContentStatus.Paused) {
                        // Resumes with the format named in the params. Results go to the script
                        // with stage "download"; for example, success receives (downloadStatus,
                        // "download", raw issue data). A callback missing from the params is
                        // skipped.
                        issue.startDownload((String) params.get("format"), new LibraryIssue.IssueDownloadCallback() {
                            @Override
                            public void onSuccess(Map<String, Object> downloadStatus) {
                                if (params.get("success") != null) {
                                    DynamicFunctionsManager.applyCallback(
                                        params.get("success"),
                                        Lists.asList(
                                            downloadStatus, "download", issue.getRawIssueData()
                                        ),
                                        RequestIssueSessionAction.this.getVariables()
                                    );
                                }
                            }

                            @Override
                            public void onError(Map<String, Object> error) {
                                if (params.get("error") != null) {
                                    DynamicFunctionsManager.applyCallback(
                                        params.get("error"),
                                        Lists.asList(
                                            error,
                                            "download", issue.getRawIssueData()
                                        ),
                                        RequestIssueSessionAction.this.getVariables()
                                    );
                                }
                            }
                        });
                    } else if (issue.getContentStatus() == LibraryIssue.ContentStatus.None) {
                        // With no content, leftover downloaded assets are removed before a fresh
                        // download that uses the same callbacks as the paused case.
                        issue.removeDownloadedAssets();
                        issue.startDownload((String) params.get("format"), new LibraryIssue.IssueDownloadCallback() {
                            @Override
                            public void onSuccess(Map<String, Object> downloadStatus) {
                                if (params.get("success") != null) {
                                    DynamicFunctionsManager.applyCallback(
                                        params.get("success"),
                                        Lists.asList(
                                            downloadStatus, "download", issue.getRawIssueData()
                                        ),
                                        RequestIssueSessionAction.this.getVariables()
                                    );
                                }
                            }

                            @Override
                            public void onError(Map<String, Object> error) {
                                if (params.get("error") != null) {
                                    DynamicFunctionsManager.applyCallback(
                                        params.get("error"),
                                        Lists.asList(
                                            error,
                                            "download", issue.getRawIssueData()
                                        ),
                                        RequestIssueSessionAction.this.getVariables()
                                    );
                                }
                            }
                        });
                    }
                } else if (!Booleans.asBoolean(issueData.get("is_preview"))) {
                    // This an issue with rights.
                    if (Booleans.asBoolean(issueData.get("has_right"))) {
                        // Not in the Library, not a preview, and the user holds the right: a new
                        // LibraryIssue is built from the catalog data, added, and downloaded with
                        // no purchase.
                        final LibraryIssue newIssue = new LibraryIssue(issueData);

                        library.addIssue(newIssue);

                        // A release format configured in the "widgets" session wins: when
                        // config.release.format is set, the "format" param is ignored for this
                        // issue, and the param decides only when the config value is null.
                        String format = (String)Session.byName("widgets").get("config.release.format");
                        if (format != null) {
                            newIssue.startDownload(format, new LibraryIssue.IssueDownloadCallback() {
                                @Override
                                public void onSuccess(Map<String, Object> downloadStatus) {
                                    if (params.get("success") != null) {
                                        DynamicFunctionsManager.applyCallback(
                                            params.get("success"),
                                            Lists.asList(
                                                downloadStatus, "download", newIssue.getRawIssueData()
                                            ),
                                            RequestIssueSessionAction.this.getVariables()
                                        );
                                    }
                                }

                                @Override
                                public void onError(Map<String, Object> error) {
                                    if (params.get("error") != null) {
                                        DynamicFunctionsManager.applyCallback(
                                            params.get("error"),
                                            Lists.asList(
                                                error,
                                                "download", newIssue.getRawIssueData()
                                            ),
                                            RequestIssueSessionAction.this.getVariables()
                                        );
                                    }
                                }
                            });
                        } else {
                        newIssue.startDownload((String)params.get("format"), new LibraryIssue.IssueDownloadCallback() {
                            @Override
                            public void onSuccess(Map<String, Object> downloadStatus) {
                                if (params.get("success") != null) {
                                    DynamicFunctionsManager.applyCallback(
                                        params.get("success"),
                                        Lists.asList(
                                            downloadStatus, "download", newIssue.getRawIssueData()
                                        ),
                                        RequestIssueSessionAction.this.getVariables()
                                    );
                                }
                            }

                            @Override
                            public void onError(Map<String, Object> error) {
                                if (params.get("error") != null) {
                                    DynamicFunctionsManager.applyCallback(
                                        params.get("error"),
                                        Lists.asList(
                                            error,
                                            "download", newIssue.getRawIssueData()
                                        ),
                                        RequestIssueSessionAction.this.getVariables()
                                    );
                                }
                            }
                        });
                        }

                        // Add-ins are only downloaded when automatic add-in download is enabled
                        if (KioskCoreContext.defaultContext().isAutomaticDownloadedAddIns() && issueData.get("add_ins") instanceof List) {
                            // An add-in whose mid the Library already holds is skipped. Every
                            // other add-in is added and downloaded with the params format, not the
                            // configured one, and reports through the same callbacks with its own
                            // raw data. Example: with two add-ins of which one is already present,
                            // one extra download starts, and the script can receive one more
                            // callback.
                            List<Map<String, Object>> addins = (List<Map<String, Object>>) issueData.get("add_ins");

                            for (Map<String, Object> addin : addins) {
                                if (library.getIssueForMID((String) addin.get("mid")) != null) {
                                    continue;
                                }

                                final LibraryIssue addinIssue = new LibraryIssue(addin);
                                library.addIssue(addinIssue);
                                addinIssue.startDownload((String) params.get("format"), new LibraryIssue.IssueDownloadCallback() {
                                    @Override
                                    public void onSuccess(Map<String, Object> downloadStatus) {
                                        if (params.get("success") != null) {
                                            DynamicFunctionsManager.applyCallback(
                                                params.get("success"),
                                                Lists.asList(
                                                    downloadStatus, "download", addinIssue.getRawIssueData()
                                                ),
                                                RequestIssueSessionAction.this.getVariables()
                                            );
                                        }
                                    }

                                    @Override
                                    public void onError(Map<String, Object> error) {
                                        if (params.get("error") != null) {
                                            DynamicFunctionsManager.applyCallback(
                                                params.get("error"),
                                                Lists.asList(
                                                    error,
                                                    "download", addinIssue.getRawIssueData()
                                                ),
                                                RequestIssueSessionAction.this.getVariables()
                                            );
                                        }
                                    }
                                });
                            }
                        }
                    } else if (params.get("parent_issue") != null) {
                        // No right, but a parent issue is given: the child is downloaded unless
                        // the parent's catalog status is exactly "none". The status is looked up
                        // only when parent_issue is a Map with a mid; otherwise it stays "" and
                        // the download goes ahead.
                        String status = "";
                        if (params.get("parent_issue") instanceof Map && ((Map)params.get("parent_issue")).get("mid") != null) {
                            status = (String) CatalogSessionAsset.getInstance().getIssueStatus((Map) params.get("parent_issue"));
                        }

                        if (!"none".equals(status)) {
                            final LibraryIssue newIssue = new LibraryIssue(issueData);
                            library.addIssue(newIssue);
                            // Empty callbacks: this path never reports the download to the script.
                            newIssue.startDownload((String)params.get("format"), new LibraryIssue.IssueDownloadCallback() {
                                @Override
                                public void onSuccess(Map<String, Object> downloadStatus) {}
                                @Override
                                public void onError(Map<String, Object> error) {}
                            });
                        }
                    } else {
                        // Otherwise the issue must be bought. A non-empty product_ids list is
                        // required, and only its first entry becomes the product identifier; an
                        // empty or missing list goes to the error callback instead.
                        if (issueData.get("product_ids") instanceof List && ((List)issueData.get("product_ids")).size() != 0) {
                            Log.i("451", "Post notif " + Maps.asMap(
                                    "issueMID", lockedIssueMID
                            ));

                            // Notification names carry the mid as a suffix, so observers can
                            // follow one issue's purchase. This progress post is matched by a
                            // status-changed post on both success and failure.
                            NotificationCenter.defaultCenter().post("IssueContentBuyProgress" + lockedIssueMID, Maps.asMap(
                                    "issueMID", lockedIssueMID
                            ));

                            IssuePurchaseOperation purchaseOperation = new IssuePurchaseOperation(getActivity());
                            // Built from the catalog data now but added to the Library only after
                            // the purchase succeeds, so a failed purchase leaves the Library
                            // unchanged.
                            final LibraryIssue requestedIssue = new LibraryIssue(issueData);
                            purchaseOperation.setIssueMID(lockedIssueMID);
                            purchaseOperation.setConsumableMID(lockedConsumableMID);
                            purchaseOperation.setProductIdentifier((String) ((List) issueData.get("product_ids")).get(0));
                            purchaseOperation.setDebugMode(false);

                            purchaseOperation.setCallback(new DefaultOperation.BaseOperationCallback() {
                                @Override
                                public void onOperationSuccess(DefaultOperation operation, Map<String, Object> data) {
                                    // Consumables are refreshed only when the request named one.
                                    if (lockedConsumableMID != null) {
                                        NotificationCenter.defaultCenter().post("RefreshConsumableAsset");
                                    }

                                    // The script hears of success with stage "purchase" before the
                                    // download starts. The download that follows has empty
                                    // callbacks, so its progress is not reported back.
                                    if (params.get("success") != null) {
                                        DynamicFunctionsManager.applyCallback(
                                            params.get("success"),
                                            Lists.asList(
                                                data, "purchase", requestedIssue.getRawIssueData()
                                            ),
                                            RequestIssueSessionAction.this.getVariables()
                                        );
                                    }

                                    final Library library = Library.getInstance();
                                    library.addIssue(requestedIssue);
                                    requestedIssue.startDownload((String) params.get("format"), new LibraryIssue.IssueDownloadCallback() {
                                        @Override
                                        public void onSuccess(Map<String, Object> downloadStatus) {

                                        }

                                        @Override
                                        public void onError(Map<String, Object> error) {

                                        }
                                    });
                                    NotificationCenter.defaultCenter().post("IssueContentBuyStatusChanged" + lockedIssueMID, Maps.asMap(
                                            "issueMID", lockedIssueMID
                                    ));
                                }

                                @Override
                                public void onOperationFailed(DefaultOperation operation, Map<String, Object> data) {
                                    Log.e("451", "PURCHASE ERROR: " + data);
                                    DynamicFunctionsManager.applyCallback(
                                            params.get("error"),
                                            Lists.asList(
                                                    data, "purchase", requestedIssue.getRawIssueData()
                                            ),
                                            RequestIssueSessionAction.this.getVariables()
                                    );

                                    NotificationCenter.defaultCenter().post("IssueContentBuyStatusChanged" + lockedIssueMID, Maps.asMap(
                                            "issueMID", lockedIssueMID
                                    ));
                                }
                            });
                            purchaseOperation.start();
                        } else {
                            // Reports a map with code "unknown" and a message, stage "purchase",
                            // and the raw issue map from the params rather than a LibraryIssue's
                            // data.
                            DynamicFunctionsManager.applyCallback(
                                    params.get("error"),
                                    Lists.asList(
                                            Maps.asMap("code", "unknown", "message", "The issue doesn't have any product id."), "purchase", issueData
                                    ),
                                    RequestIssueSessionAction.this.getVariables()
                            );

                            Log.e("451", "Issue is not purchasable because it has no product id");
                        }
                    }
                }
            }
        }, false);
    }

    /**
     * Prepares the issue's product folder for the reader and then hands off to readIssue. Only the
     * "iosv3" release format goes on. Content without a readable package.json is treated as
     * legacy, and its top-level entries are moved under gen. The reader files are then copied from
     * the app's asset folder into the product folder, and each failure calls the error callback
     * with stage "open_reader" and clears the global lock.
     */
    private void prepareAndReadIssue(final LibraryIssue issue, final Object success, final Object error, final Map<String, Object> scope) {
        if (RequestIssueSessionAction.sAllIssueRequestsLocked) {
            return;
        }

        // Set before any check, so every return below must clear it; readIssue clears it on the
        // success path.
        RequestIssueSessionAction.sAllIssueRequestsLocked = true;

        String issueFormat = issue.getReleaseFormat();
        issue.getContentType();

        // Other formats end here with neither a success nor an error callback.
        if (!"iosv3".equals(issueFormat)) {
            RequestIssueSessionAction.sAllIssueRequestsLocked = false;
            return;
        }

        // The handler folder comes from widget config key "release.handler.iosv3", defaulting to
        // "rbin", which gives "/android_asset/ml451/rbin" when unset.
        String binName = (String) WidgetConfig.get("release.handler." + issueFormat, "rbin");
        String binPath = "/android_asset/ml451/" + binName;
        String productPath = issue.getProductPath();
        // Always true, so the reader copy below always runs.
        boolean shouldOverrideReader = true;
        boolean shouldConvertLegacyTo451 = false;

        // A missing package.json marks legacy content
        String data = null;
        // An IOException also leaves data null, so an unreadable package.json counts as legacy
        // just like a missing one.
        try {
            data = Strings.getStringFromFile(productPath + "/package.json");
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (data == null) {
            shouldConvertLegacyTo451 = true;
        }

        // Legacy content: move everything under gen
        if (shouldConvertLegacyTo451) {
            File genFile = new File(productPath + "/gen");
            // A mkdir failure is only logged, and the loop still runs; renames into the missing
            // folder then fail and take the error path.
            genFile.mkdir();

            if (!genFile.isDirectory()) {
                Log.e("451", "Could not create directory at " + genFile.getAbsolutePath());
            }

            // Entries are names relative to productPath, and "gen" itself and ".blob" files stay
            // in place. Example: entries index.html, gen and data.blob move only index.html, to
            // gen/index.html. An existing destination is deleted first so the rename does not
            // collide with it.
            for (String path : Files.getListOfFilesForPath(productPath)) {
                if ("gen".equals(path) || path.endsWith(".blob")) {
                    continue;
                }

                Log.i("451", "Move " + path + " to gen/" + path);

                File file = new File(productPath + "/" + path);

                File destFile = new File(productPath + "/gen/"+ path);

                if (destFile.exists()) {
                    Files.deleteRecursive(destFile);
                }

                // The first failed move stops the conversion: entries already moved stay under
                // gen, the error callback gets the message, and the lock is cleared.
                if (!file.renameTo(destFile)) {
                    String m = "Could not move " + file.getAbsolutePath();
                    Log.e("451", m);
                    DynamicFunctionsManager.applyCallback(
                        error, Lists.asList(m, "open_reader", issue.getRawIssueData()), scope
                    );
                    RequestIssueSessionAction.sAllIssueRequestsLocked = false;
                    return;
                }
            }
        }

        // If we need to, override the reader to the new ones fresh from the assets.
        if (shouldOverrideReader) {
            Log.i("451", "Copy files from " + binPath + " to " + productPath);
            // A failed copy reports to the error callback and never reaches readIssue.
            if (!Files.copyRecursive(binPath, productPath)) {
                String m = "Could copy reader files from " + binPath + " to " + productPath;
                Log.e("451", m);
                DynamicFunctionsManager.applyCallback(
                    error, Lists.asList(m, "open_reader", issue.getRawIssueData()), scope
                );
                RequestIssueSessionAction.sAllIssueRequestsLocked = false;
                return;
            }

            Log.i("451", "Finished overriding reader.");
        }

        readIssue(issue, success, error, scope, productPath);
    }

    /**
     * Switches the session to reading. Every IssueSessionAsset present now is cleared and removed
     * after 1000 ms, and every ReaderSessionAsset triggers a write of the new reader content. The
     * success callback fires with stage "open_reader" before those timed removals run, and the
     * method ends by clearing the global lock set by prepareAndReadIssue.
     */
    private void readIssue(final LibraryIssue issue, Object success, Object error, Map<String, Object> scope, String productPath) {
        // Kill all assets that are responsible of issue browsing
        for (String key : new ArrayList<String>(getBridge().getAssets().keySet())) {
            final SessionAsset asset = getBridge().getAssets().get(key);

            if (asset instanceof IssueSessionAsset) {
                // Each asset gets its own timer. clear acts on the asset captured now, while
                // remove drops whatever sits under the same key when the timer fires.
                Timeout.set(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("451", "Kill asset: " + key);
                        asset.clear();
                        getBridge().getAssets().remove(key);
                    }
                }, 1000);
            }
        }

        for (String key : new ArrayList<String>(getBridge().getAssets().keySet())) {
            SessionAsset asset = getBridge().getAssets().get(key);

            // All readers should be instantly reloaded
            if (asset instanceof ReaderSessionAsset) {
                String url = "file://" + productPath + "/root";
                // Marked changed even when equal, so that the same issue opens again once its reader was closed
                getSession().put("internal.reader.content", Maps.asMap("url", url, "issue", issue.getRawIssueData(), "custom", BigDecimal.ONE));
                getSession().invalidateKey("internal.reader.content");
            }
        }

        // Notify the success callback that the reader is open
        DynamicFunctionsManager.applyCallback(
            success,
            Lists.asList(null, "open_reader", issue.getRawIssueData()), scope
        );

        // Cleared here only on the success path; each earlier return in prepareAndReadIssue clears
        // it itself.
        RequestIssueSessionAction.sAllIssueRequestsLocked = false;
    }
}
