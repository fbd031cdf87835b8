/*
 * Keeps a set of session values for one issue up to date: download progress, status, the first
 * matching consumable, in-app product information and two cover URLs. interact registers the asset
 * in a shared weak list and, for the first instance only, starts one static timer that checks
 * every registered asset every 500 ms. Notification observers only set mShouldSync, and the timer
 * clears the flag and calls syncWithIssue, so a burst of notifications leads to at most one sync
 * per tick. syncWithIssue queues a task that works out the status and writes every key with one
 * putAll, then posts IssueParentUpdatedNotification for this issue so that assets whose
 * parent_issue is this issue resync too. The consumable is chosen by matching the shared
 * consumables against scope filters through evaluateFilter.
 */
package com.evdarix.ml451.core.dashboard.session.assets;

import com.evdarix.kioskcore.library.Library;
import com.evdarix.kioskcore.library.LibraryIssue;
import com.evdarix.kioskcore.operation.inapppurchase.ProductPrice;
import com.evdarix.kioskcore.utils.Booleans;
import com.evdarix.kioskcore.utils.Lists;
import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.additions.NotificationCenter;
import com.evdarix.ml451.core.session.SessionAsset;
import com.evdarix.ml451.core.session.SessionBridge;
import com.evdarix.ml451.core.widget.base.WidgetConfig;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.lib.org.arakhne.util.ref.WeakArrayList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("unused")
public class IssueSessionAsset extends SessionAsset
{

    public static final boolean DEBUG = true;
    public static final String TAG = "451/IssueSessionAsset";

    /**
     * One timer serves every instance of this class; it is created lazily by the first asset that
     * reaches interact and runs its task for all registered assets.
     */
    private static Timer sTimer = null;
    /**
     * Registry that the timer task walks; entries are held weakly and can come back null, which
     * the loop skips. The list is also the outer lock for both adding and iterating, so an
     * addition cannot overlap a pass of the loop.
     */
    private static WeakArrayList<IssueSessionAsset> sIssueAssets = new WeakArrayList<>();

    /**
     * Dirty flag: observers set it, and the timer clears it and then syncs, so many notifications
     * between two ticks cost one sync.
     */
    private boolean mShouldSync = false;

    /**
     * Runs only once per instance, because getBridge() is non-null after the first super.interact.
     * super.interact must run before the rest, since the locking below uses getBridge() and the
     * observers read mParams.
     */
    @Override
    public void interact(SessionBridge bridge, Map<String, Object> params, WidgetView widget, String channel)
    {
        // Check if the asset is already started
        if(getBridge() != null) {
            return;
        }

        // Build asset
        super.interact(bridge, params, widget, channel);

        // Update the timer
        synchronized (sIssueAssets) {
            // Takes the list lock first and then a bridge lock, the same order the timer task
            // uses, so the two blocks acquire the locks in the same order.
            synchronized (getBridge()) {
                if (sTimer == null) {
                    sTimer = new Timer();
                    // First run after 500 ms, then every 500 ms. syncWithIssue only queues a
                    // runnable on the task manager, so each pass of this loop does little work on
                    // the timer thread.
                    sTimer.schedule(new TimerTask()
                    {
                        @Override
                        public void run()
                        {
                            synchronized (sIssueAssets) {
                                // Inside the anonymous task, getBridge() resolves to the instance
                                // that created the timer, not to each asset in the loop.
                                synchronized (getBridge()) {
                                    try {
                                        for(IssueSessionAsset asset : sIssueAssets) {
                                            // The flag is cleared before the sync is queued, so a
                                            // notification that arrives while the sync runs sets
                                            // it again and gets picked up on the next tick.
                                            if( asset != null && !asset.isReleased() && asset.mShouldSync == true) {
                                                asset.mShouldSync = false;
                                                asset.syncWithIssue();
                                            }
                                        }
                                    } catch (Throwable t) {
                                        // Throwables are printed and swallowed because an
                                        // exception escaping a TimerTask terminates the
                                        // java.util.Timer thread, which would stop syncing for
                                        // every asset.
                                        t.printStackTrace();
                                    }
                                }
                            }
                        }
                    }, 500l, 500l);
                }

                // Add the asset in the timer list
                sIssueAssets.add(this);
            }
        }

        // Nothing to observe without an issue in parameters
        if (!(mParams.get("issue") instanceof Map && ((Map)mParams.get("issue")).get("mid") != null)) {
            return;
        }


        // Requires issue.parent.version to be present as nested maps. Its mid names the
        // per-version update notification observed below.
        String version = (String)((Map<String, Object>)((Map<String, Object>)((Map<String, Object>)mParams.get("issue")).get("parent")).get("version")).get("mid");

        // The issue mid is appended to the per-issue notification names. For example, mid "abc"
        // observes "IssueContentBuyStatusChangedabc".
        String issueMID = (String)((Map<String, Object>)mParams.get("issue")).get("mid");

        // observe download notification changes
        observeNotification("IssuesUpdatedOfVersion" + version, new NotificationCenter.NotificationObserver(this)
        {
            @Override
            public void run(Object object) {
                mShouldSync = true;
            }
        });

        observeNotification("AllIssuesUpdated", new NotificationCenter.NotificationObserver(this)
        {
            @Override
            public void run(Object object) {
                mShouldSync = true;
            }
        });

        // Purchase progress does not wait for the timer. It immediately queues the "purchasing"
        // state through issueStatusBuy.
        observeNotification("IssueContentBuyProgress" + issueMID, new NotificationCenter.NotificationObserver(this)
        {
            @Override
            public void run(Object object)
            {
                issueStatusBuy();
            }
        });

        observeNotification("IssueContentBuyStatusChanged" + issueMID, new NotificationCenter.NotificationObserver(this)
        {
            @Override
            public void run(Object object) {
                mShouldSync = true;
            }
        });

        //声明当前类监听LibraryIssue状态变化的通知
        observeNotification("LibraryIssueContentStatusChangedNotification" + issueMID, new NotificationCenter.NotificationObserver(this)
        {
            @Override
            public void run(Object object) {
                mShouldSync = true;
            }
        });

        //声明当前类监听LibraryIssue下载进度变化的通知
        observeNotification("LibraryIssueDownloadProgressChangedNotification" + issueMID, new NotificationCenter.NotificationObserver(this)
        {
            @Override
            public void run(Object object) {
                mShouldSync = true;
            }
        });

        // 声明当前类监听LibraryIssue下载失败的通知
        observeNotification("LibraryIssueDownloadFailedNotification" + issueMID, new NotificationCenter.NotificationObserver(this)
        {
            @Override
            public void run(Object object) {
                mShouldSync = true;
            }
        });

        // Launch back from the dashboard
        observeNotification("DashboardActivityResume", new NotificationCenter.NotificationObserver(this)
        {
            @Override
            public void run(Object object) {
                mShouldSync = true;
            }
        });

        //观察IssuePriceUpdated的变换
        observeNotification("IssuePriceUpdated", new NotificationCenter.NotificationObserver(this)
        {
            @Override
            public void run(Object object)
            {
                // This observes a global notification but sets the flag only when the catalog has
                // this issue, its first product id is non-empty and ProductPrice now returns data
                // for it. That is the same product lookup getInAppInformationsForIssue uses.
                Map<String, Object> issueFromMid = CatalogSessionAsset.getInstance().getIssueData(issueMID);


                if (issueFromMid != null && issueFromMid.get("product_ids") instanceof List && ((List<String>)issueFromMid.get("product_ids")).size() > 0)
                {
                    String productIdentifier = ((List<String>)issueFromMid.get("product_ids")).get(0);

                    if (productIdentifier != null && productIdentifier.length() > 0)
                    {
                        Map<String, Object> productInformations = ProductPrice.getInstance().getProductForProductIdentifier(productIdentifier);

                        if (productInformations != null)
                        {
                            mShouldSync = true;
                        }
                    }
                }
            }
        });

        // A child issue's status depends on its parent's status. It resyncs whenever the parent
        // asset finishes a sync, because every syncWithIssue ends by posting this notification
        // with its own mid.
        if (mParams.get("parent_issue") instanceof Map && ((Map)mParams.get("parent_issue")).get("mid") != null)
        {
            observeNotification("IssueParentUpdatedNotification" + ((Map<String, Object>)mParams.get("parent_issue")).get("mid"), new NotificationCenter.NotificationObserver(this)
            {
                @Override
                public void run(Object object) {
                    mShouldSync = true;
                }

            });
        }

        // Run a first import
        syncWithIssue();
    }

    /**
     * Overwrites progress with 0, status with "purchasing" and consumable with an empty map, and
     * leaves the inapp and cover keys untouched. The next syncWithIssue replaces these values. The
     * write is queued on the same task manager that syncWithIssue uses.
     */
    private void issueStatusBuy()
    {
        getTaskManager().add(new Runnable()
                             {
                                 @Override
                                 public void run()
                                 {
                                     String status = "purchasing";

                                     getSession().putAll(Maps.asMap(
                                             getPrefixedKey(PROGRESS_KEY), 0,
                                             getPrefixedKey(STATUS_KEY), status,
                                             getPrefixedKey(CONSUMABLE_KEY), new HashMap<String, Object>()
                                                      ));
                                 }
                             }, false
        );
    }


    /**
     * Every key is passed through getPrefixedKey before it is stored, so several assets can write
     * to the same session without collisions.
     */
    private static final String PROGRESS_KEY = "progress";
    private static final String STATUS_KEY = "status";
    private static final String CONSUMABLE_KEY = "consumable";
    private static final String IN_APP_KEY = "inapp";
    private static final String COVER_LD = "cover.ld";
    private static final String COVER_HD = "cover.hd";


    /**
     * All work is queued on the task manager; the caller, the timer or interact, only enqueues.
     * Each run recomputes every value from scratch, so running it twice in a row does no harm.
     */
    private void syncWithIssue()
    {
        getTaskManager().add(new Runnable()
                             {
                                 @Override
                                 public void run()
                                 {
                                     // An empty string means there is no parent issue.
                                     // getIssueStatus may return null, which the check below
                                     // handles the same way as empty.
                                     String parentIssueStatus = "";
                                     if (mParams.get("parent_issue") instanceof Map && ((Map)mParams.get("parent_issue")).get("mid") != null)
                                     {
                                         parentIssueStatus = CatalogSessionAsset.getInstance().getIssueStatus((Map<String, Object>) mParams.get("parent_issue"));
                                     }

                                     // The issue data comes from the first source that has it:
                                     // library raw data if the issue exists in the library,
                                     // otherwise catalog data, otherwise the map passed in params.
                                     String issueMID = (String)((Map<String, Object>) mParams.get("issue")).get("mid");

                                     //获取LibraryIssue
                                     LibraryIssue libraryIssue = Library.getInstance().getIssueForMID(issueMID);

                                     Map<String, Object> issue = null;

                                     //如果该LibraryIssue已经存在与Library中
                                     if (libraryIssue != null)
                                     {
                                         issue = libraryIssue.getRawIssueData();
                                     }
                                     else
                                     {
                                         issue = CatalogSessionAsset.getInstance().getIssueData(issueMID);

                                         if (issue == null)
                                         {
                                             issue = (Map<String, Object>) mParams.get("issue");
                                         }
                                     }

                                     //cover url
                                     Object coversBaseURL = WidgetConfig.get("kiosk.covers_base_url", "http://online.publisher.example/");
                                     // Both covers are the configured base plus a fixed path
                                     // around the mid. For mid "abc" the low-resolution cover ends
                                     // in "thumbnail/issue/abc/front/catalog-cover.jpeg".
                                     String coverLD = coversBaseURL + "thumbnail/issue/" + issueMID + "/front/catalog-cover.jpeg";
                                     String coverHD = coversBaseURL + "thumbnail/issue/" + issueMID + "/front/catalog-cover-large.jpeg";

                                     //初始状态为none
                                     String status = "none";

                                     // Without a parent status, the library content state wins,
                                     // and has_right gives "downloadable" only when no listed
                                     // state matched. With a parent status other than "none", the
                                     // status starts at "downloadable" whatever has_right says,
                                     // and library states override it. A parent status of "none"
                                     // leaves "none". Example: parent "available" with no library
                                     // issue gives "downloadable".
                                     if(parentIssueStatus == null || parentIssueStatus.length() == 0)
                                     {
                                         if(libraryIssue != null)
                                         {
                                             if(libraryIssue.getContentStatus() == LibraryIssue.ContentStatus.Available ) {
                                                 status = "available";
                                             }
                                             else if(libraryIssue.getContentStatus() == LibraryIssue.ContentStatus.Paused) {
                                                 status = "paused";
                                             }
                                             else if(libraryIssue.getContentStatus() == LibraryIssue.ContentStatus.Downloading) {
                                                 status = "downloading";
                                             }
                                             else if( libraryIssue.getContentStatus() == LibraryIssue.ContentStatus.Installing
                                                     || libraryIssue.getContentStatus() == LibraryIssue.ContentStatus.Installable) {
                                                 status = "installing";
                                             }
                                             else if(libraryIssue.getContentStatus() == LibraryIssue.ContentStatus.Queued) {
                                                 status = "queued";
                                             }
                                             else if(Booleans.asBoolean(issue.get("has_right"))) {
                                                 status = "downloadable";
                                             }
                                         }
                                         else if(Booleans.asBoolean(issue.get("has_right"))) {
                                             status = "downloadable";
                                         }
                                     }
                                     else if("none".equals(parentIssueStatus) == false)
                                     {
                                         status = "downloadable";
                                         if(libraryIssue != null)
                                         {
                                             if(libraryIssue.getContentStatus() == LibraryIssue.ContentStatus.Available ) {
                                                 status = "available";
                                             }
                                             else if(libraryIssue.getContentStatus() == LibraryIssue.ContentStatus.Paused) {
                                                 status = "paused";
                                             }
                                             else if(libraryIssue.getContentStatus() == LibraryIssue.ContentStatus.Downloading) {
                                                 status = "downloading";
                                             }
                                             else if( libraryIssue.getContentStatus() == LibraryIssue.ContentStatus.Installing
                                                     || libraryIssue.getContentStatus() == LibraryIssue.ContentStatus.Installable) {
                                                 status = "installing";
                                             }
                                             else if(libraryIssue.getContentStatus() == LibraryIssue.ContentStatus.Queued) {
                                                 status = "queued";
                                             }
                                         }
                                     }

                                     // Progress is 1 for "available" and for "installing", which
                                     // covers both Installing and Installable. For "downloading"
                                     // it is the library's progress; libraryIssue is non-null here
                                     // because that status is only assigned inside the branches
                                     // where it is not null. It is 0 for everything else,
                                     // including paused and queued.
                                     float progress;

                                     if("available".equals(status) || "installing".equals(status))
                                     {
                                         progress = 1f;
                                     }
                                     else if("downloading".equals(status))
                                     {
                                         progress = libraryIssue.getDownloadProgress();
                                     }
                                     else
                                     {
                                         progress = 0f;
                                     }


                                     // The consumable is never null, because an empty map is the
                                     // fallback. The in-app information can be null when there is
                                     // no product id or no price data.
                                     Map<String, Object> consumableToUse = getConsumableToUseForIssue(issue);
                                     Map<String, Object> inAppInformationsForIssue = getInAppInformationsForIssue(issue);


                                     // All six keys are written in a single putAll, so the session
                                     // never holds a new status next to an old progress.
                                     getSession().putAll(Maps.asMap(
                                             getPrefixedKey(PROGRESS_KEY), progress,
                                             getPrefixedKey(STATUS_KEY), status,
                                             getPrefixedKey(CONSUMABLE_KEY), consumableToUse,
                                             getPrefixedKey(IN_APP_KEY), inAppInformationsForIssue,
                                             getPrefixedKey(COVER_LD), coverLD,
                                             getPrefixedKey(COVER_HD), coverHD
                                                      ));

                                     // Posted after every sync, even when nothing changed, so
                                     // child assets observing this mid set their flag and resync
                                     // on the next tick.
                                     NotificationCenter.defaultCenter().post("IssueParentUpdatedNotification" + issueMID);


                                 }
                             }, false
        );
    }


    // Product information for the first product identifier of the issue
    private Map<String, Object> getInAppInformationsForIssue(Map<String, Object> rawIssue) {


        // Only the first product id counts. The method returns null when product_ids is missing,
        // empty or not a List, or when the first id is null or empty. Otherwise it returns
        // whatever ProductPrice gives back, which can be null.
        if (rawIssue.get("product_ids") instanceof List && ((List<String>)rawIssue.get("product_ids")).size() > 0)
        {
            String productIdentifier = ((List<String>)rawIssue.get("product_ids")).get(0);

            if (productIdentifier != null && productIdentifier.length() > 0)
            {
                Map<String, Object> productInformations = ProductPrice.getInstance().getProductForProductIdentifier(productIdentifier);

                return productInformations;
            }
        }

        return null;
    }


    /**
     * Takes the head of the ordered list: the earliest-expiring matching consumable if any has
     * expires_at, otherwise the first non-expiring match in shared order. It returns an empty map
     * rather than null when nothing matches.
     */
    private Map<String, Object> getConsumableToUseForIssue(Map<String, Object> rawIssue)
    {
        Map<String, Object> consumableToUse = null;

        List<Map<String, Object>> consumablesForIssue = getConsumablesForIssue(rawIssue);

        if (consumablesForIssue != null && consumablesForIssue.size() > 0)
        {
            consumableToUse = consumablesForIssue.get(0);
        }

        if (consumableToUse == null) {
            consumableToUse = new HashMap<>();
        }

        return consumableToUse;
    }

    private List<Map<String, Object>> getConsumablesForIssue(Map<String, Object> rawIssue)
    {
        // Returned as is when nothing is collected. The list is immutable, and callers only read
        // from it.
        List<Map<String, Object>> consumablesForIssue = Collections.emptyList();

        //trigger actions limited to issues
        List<Map<String, Object>> consumables = new ArrayList<>(ConsumableSessionAsset.getSharedConsumables());

        if (consumables != null)
        {
            List<Map<String, Object>> consumablesForIssueUnsorted = new ArrayList<>();
            List<Map<String, Object>> consumablesForIssueWithoutExpiration = new ArrayList<>();

            for (Map<String, Object> consumable: consumables)
            {
                boolean isValid = true;

                // A consumable without a scope map is never added to either list, so it never
                // applies. An empty scope map passes, because the key loop has nothing to reject.
                Map<String, Object> scopes = (Map<String, Object>)consumable.get("scope");

                if (scopes != null)
                {   //search consumable for valide issue

                    // Every scope key must pass, and the first failing key rejects the consumable.
                    // Within one key, evaluateFilter decides over that key's list of ids.
                    for (String scope: scopes.keySet())
                    {
                        List<String> filters = null;

                        //in case only one unique value in the scop
                        if (scopes.get(scope) instanceof String)
                        {
                            filters = (List<String>) Lists.asList((scopes.get(scope)));
                        }
                        else
                        {
                            filters = (List<String>)scopes.get(scope);
                        }

                        if (!evaluateFilter(scope, filters, rawIssue))
                        {
                            isValid = false;

                            break;
                        }
                    }


                    if (isValid)
                    {
                        // containsKey is used, so a consumable whose expires_at key is present but
                        // null still goes to the expiring list; the comparator then places it
                        // last.
                        if(consumable.containsKey("expires_at"))
                        {
                            consumablesForIssueUnsorted.add(consumable);
                        }
                        else
                        {
                            consumablesForIssueWithoutExpiration.add(consumable);
                        }
                    }
                }
            }

            // As soon as one expiring consumable matches, the non-expiring matches are dropped
            // entirely. They are used only when no expiring consumable matches.
            if (consumablesForIssueUnsorted.size() > 0)
            {
                consumablesForIssue = new ArrayList<>(consumablesForIssueUnsorted);

                //升序
                Collections.sort(consumablesForIssue, new Comparator<Map<String, Object>>() {
                    @Override
                    public int compare(Map<String, Object> left, Map<String, Object> right) {
                        // Null expires_at on the left sorts after the right, and null on the right
                        // sorts before it. Otherwise the two are compared as strings, so
                        // earliest-first holds only when the values are written in a fixed-width,
                        // most-significant-first form.
                        return left.get("expires_at") == null
                                ?
                                1
                                :
                                right.get("expires_at") == null
                                        ?
                                        -1
                                        :
                                        ((String)left.get("expires_at")).compareTo((String)right.get("expires_at"));
                    }
                });
            }
            else
            {
                consumablesForIssue = new ArrayList<>(consumablesForIssueWithoutExpiration);
            }
        }

        return consumablesForIssue;
    }



    /*
     *
     *  periodicity
     *  title
     *  version
     *  issue
     * 	year
     * 	month
     * 	day
     *
     *  评估给定的filters是否包含给定的issue
     *
     *
     */

    private boolean evaluateFilter(String filter, List<String> filters, Map<String, Object> rawIssue) {

        // Resolves the issue's id for the given filter name. periodicity reads
        // parent.title.periodicity, title reads parent.title.mid, version reads parent.version.mid
        // and issue reads mid. year, month and day read the date substrings [0,4), [5,7) and
        // [8,10), so day needs a date of at least 10 characters. Any other filter name, or a
        // missing field, leaves id null.
        boolean isValid = false;

        String id = null;

        if ("periodicity".equals(filter))
        {
            Map<String, Object> parent = (Map<String, Object>)rawIssue.get("parent");

            if (parent != null)
            {
                Map<String, Object> title = (Map<String, Object>)parent.get("title");

                if (title != null)
                {
                    id = (String)title.get("periodicity");
                }
            }
        }
        else if ("title".equals(filter))
        {
            Map<String, Object> parent = (Map<String, Object>)rawIssue.get("parent");

            if (parent != null)
            {
                Map<String, Object> title = (Map<String, Object>)parent.get("title");

                if (title != null)
                {
                    id = (String)title.get("mid");
                }
            }
        }
        else if ("version".equals(filter))
        {
            Map<String, Object> parent = (Map<String, Object>)rawIssue.get("parent");

            if (parent != null)
            {
                Map<String, Object> version = (Map<String, Object>)parent.get("version");

                if (version != null)
                {
                    id = (String)version.get("mid");
                }
            }
        }
        else if ("issue".equals(filter))
        {
            id = (String)rawIssue.get("mid");
        }
        else if ("year".equals(filter))
        {
            String date = (String)rawIssue.get("date");

            if (date != null)
            {
                id = date.substring(0, 4);
            }
        }
        else if ("month".equals(filter))
        {
            String date = (String)rawIssue.get("date");

            if (date != null)
            {
                id = date.substring(5, 5 + 2);
            }
        }
        else if ("day".equals(filter))
        {
            String date = (String)rawIssue.get("date");

            if (date != null)
            {
                id = date.substring(8, 8 + 2);
            }
        }

        // A plain entry passes when it equals id. An entry prefixed with "~" flips the result, so
        // it passes when it does not match. The loop stops at the first entry that leaves isValid
        // true. For example, with ["~A", "~B"] and id "A", the first entry gives false and the
        // second gives true. With a null id, plain entries never match and excluded entries always
        // pass.
        for (String exclId: filters)
        {
            // Null entries in a filter list are ignored rather than compared.
            if (exclId == null) {
                continue;
            }

            boolean isExclusionId = exclId.startsWith("~");

            if (isExclusionId)
            {
                exclId = exclId.substring(1);
            }

            if (exclId.equals(id))
            {
                isValid = true;
            }

            if (isExclusionId)
            {
                if (isValid)
                {
                    isValid = false;
                }
                else
                {
                    isValid = true;
                }
            }

            if (isValid) {
                break;
            }
        }

        return isValid;
    }
}
