/*
 * Keeps one process-wide registry that lets javascript drive native widgets, assets, actions and
 * custom objects by integer id. initialize exports config and type constants to javascript, loads
 * the script files listed by the ml file, and exposes sendInstructions. Batches sent through
 * sendInstructions are parsed and then dispatched on the handler's thread through the
 * InstructionDispatcher, which calls back into createObject, startObject and destroyObject; native
 * code announces its own objects with addNativeObject. Objects are also indexed by selector id and
 * class, and javascript callback ids are kept per object, per global event, per instruction type
 * and per session context key, so native code can emit events that post RUN_CALLBACK instructions.
 * A stack of pushed activities and modals decides the current activity and what closeCurrentView
 * closes. setRootURL must run before initialize, since the config, the ml listing and relative
 * URLs are all built on the root URL.
 */
package com.evdarix.ml451.v2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.androidquery.AQuery;
import com.evdarix.ml451.core.activity.ML451Activity;
import com.evdarix.ml451.core.additions.Colors;
import com.evdarix.ml451.core.additions.Files;
import com.evdarix.ml451.core.additions.KeyedStore;
import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.additions.Strings;
import com.evdarix.ml451.core.additions.TaskManager;
import com.evdarix.ml451.core.additions.object.ExtendedObject;
import com.evdarix.ml451.core.additions.object.ExtendedView;
import com.evdarix.ml451.core.session.Session;
import com.evdarix.ml451.core.session.SessionContext;
import net.arnx.jsonic.JSON;
import net.arnx.jsonic.JSONException;
import com.evdarix.ml451.lib.org.arakhne.util.ref.WeakArrayList;
import com.evdarix.ml451.v2.actions.AuthenticateAction;
import com.evdarix.ml451.v2.actions.RemoveIssueAction;
import com.evdarix.ml451.v2.actions.RequestIssueAction;
import com.evdarix.ml451.v2.assets.AccountAsset;
import com.evdarix.ml451.v2.assets.CatalogAsset;
import com.evdarix.ml451.v2.assets.IssueAsset;
import com.evdarix.ml451.v2.assets.LibraryAsset;
import com.evdarix.ml451.v2.core.actions.AlertAction;
import com.evdarix.ml451.v2.core.actions.HTTPAction;
import com.evdarix.ml451.v2.core.actions.OpenAction;
import com.evdarix.ml451.v2.core.actions.PromptAction;
import com.evdarix.ml451.v2.core.actions.PushActivityAction;
import com.evdarix.ml451.v2.core.actions.PushModalAction;
import com.evdarix.ml451.v2.core.adapter.SessionAdapterBridge;
import com.evdarix.ml451.v2.core.application.BaseApplication;
import com.evdarix.ml451.v2.core.callbacks.CallbackId;
import com.evdarix.ml451.v2.core.callbacks.EventReceiver;
import com.evdarix.ml451.v2.core.constants.ActionType;
import com.evdarix.ml451.v2.core.constants.AnimationType;
import com.evdarix.ml451.v2.core.constants.AssetType;
import com.evdarix.ml451.v2.core.constants.FilterType;
import com.evdarix.ml451.v2.core.constants.InstructionType;
import com.evdarix.ml451.v2.core.constants.ObjectType;
import com.evdarix.ml451.v2.core.constants.WidgetType;
import com.evdarix.ml451.v2.core.containers.WidgetActivity;
import com.evdarix.ml451.v2.core.containers.WidgetModalView;
import com.evdarix.ml451.v2.core.debug.Log;
import com.evdarix.ml451.v2.core.generators.ActionGenerator;
import com.evdarix.ml451.v2.core.generators.ApplicationGenerator;
import com.evdarix.ml451.v2.core.generators.AssetGenerator;
import com.evdarix.ml451.v2.core.generators.FilterGenerator;
import com.evdarix.ml451.v2.core.generators.ObjectGenerator;
import com.evdarix.ml451.v2.core.generators.WidgetGenerator;
import com.evdarix.ml451.v2.core.instructions.InstructionDispatcher;
import com.evdarix.ml451.v2.core.interfaces.Action;
import com.evdarix.ml451.v2.core.interfaces.Application;
import com.evdarix.ml451.v2.core.interfaces.Asset;
import com.evdarix.ml451.v2.core.interfaces.Closable;
import com.evdarix.ml451.v2.core.interfaces.Filter;
import com.evdarix.ml451.v2.core.interfaces.Instruction;
import com.evdarix.ml451.v2.core.interfaces.ObjectIdHolder;
import com.evdarix.ml451.v2.core.interfaces.OnDestroyListener;
import com.evdarix.ml451.v2.core.interfaces.OnStartListener;
import com.evdarix.ml451.v2.core.interfaces.SuccessErrorCallback;
import com.evdarix.ml451.v2.core.interfaces.Widget;
import com.evdarix.ml451.v2.core.javascript.JavascriptBridge;
import com.evdarix.ml451.v2.core.javascript.WebViewJavascriptBridge;
import com.evdarix.ml451.v2.core.reader.LegacyReaderActivity;
import com.evdarix.ml451.v2.core.utils.Config;
import com.evdarix.ml451.v2.widgets.ActivityIndicatorWidget;
import com.evdarix.ml451.v2.widgets.CoverFlowWidget;
import com.evdarix.ml451.v2.widgets.DrawerWidget;
import com.evdarix.ml451.v2.widgets.EmptyWidget;
import com.evdarix.ml451.v2.widgets.HorizontalLinearWidget;
import com.evdarix.ml451.v2.widgets.HorizontalListWidget;
import com.evdarix.ml451.v2.widgets.HorizontalPagerWidget;
import com.evdarix.ml451.v2.widgets.ImageWidget;
import com.evdarix.ml451.v2.widgets.RichImageWidget;
import com.evdarix.ml451.v2.widgets.SelectWidget;
import com.evdarix.ml451.v2.widgets.TextFieldWidget;
import com.evdarix.ml451.v2.widgets.TextWidget;
import com.evdarix.ml451.v2.widgets.VerticalGridWidget;
import com.evdarix.ml451.v2.widgets.VerticalLinearWidget;
import com.evdarix.ml451.v2.widgets.VerticalListWidget;
import com.evdarix.ml451.v2.widgets.WebWidget;
import com.evdarix.ml451.v2.widgets.ZonesWidget;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Singleton that connects the javascript side to native objects. It owns the registry of objects
 * by id and by selector, the callbacks javascript registered on them, and the stack of pushed
 * activities and modals. Only the maps that session-key callbacks use are synchronized.
 */
public class Bridge {

    public static final boolean DEBUG = true;
    public static final String TAG = "451/Bridge";

    /**
     * Holder of the reactive callbacks
     */
    ExtendedObject mReactiveCallbacksHolder;

    /**
     * Shared by every post in this class: the sendInstructions dispatch, the session callback
     * values and the self-rescheduling delayed-action loop.
     */
    private Handler mHandler;

    /**
     * Set at the very start of initialize, so a second call does nothing, even when the first one
     * returned early because the ml listing could not be loaded.
     */
    private boolean mInitialized = false;
    /**
     * In this class the task manager only receives the constructor's runnable that raises its
     * thread priority.
     */
    private TaskManager mTaskManager = TaskManager.byName("bridge");
    /**
     * Turned true by the first sendInstructions call from javascript, which is also when the
     * listener is told; nothing resets it.
     */
    private boolean mIsReady = false;

    /**
     * Opened once by name in the constructor and handed out unchanged by getKeyedStore.
     */
    private KeyedStore mKeyedStore;

    /**
     * Javascript bridge
     */
    private JavascriptBridge mJavascriptBridge;

    private SessionAdapterBridge mSessionAdapterBridge;

    /**
     * Session named widgets; addCallbackForObjectAndSessionContextKey runs its work on this
     * session's task manager and creates its reactive contexts from it.
     */
    private Session mSession;

    /**
     * Built with this bridge in the constructor; each instruction from javascript is dispatched
     * through it, and native-to-javascript messages (object creation, destruction, RUN_CALLBACK)
     * are posted through it.
     */
    private InstructionDispatcher mInstructionDispatcher;

    /**
     * The root URL that talks to ml
     */
    private String mRootURL;

    /**
     * Told only once, on the first sendInstructions call, so it has to be set before that call to
     * hear it.
     */
    private BridgeListener mListener;

    /**
     * Filled from root URL + /config.data by setRootURL and exported to javascript as CONFIG by
     * initialize.
     */
    private Config mConfig;

    /**
     * Captured from the root activity at construction, so it stays valid after pushed activities
     * finish, unlike getContext, which follows the current activity.
     */
    private Context mApplicationContext;

    /**
     * Delayed actions
     */
    private List<Runnable> mJustAddedDelayedActions;
    /**
     * Second stage of the delayed-action queue: addDelayedAction appends to
     * mJustAddedDelayedActions, and each performDelayedActions tick first runs this list and then
     * moves the just-added ones here, so an action waits one to two 50 ms ticks.
     */
    private List<Runnable> mDelayedActions;

    /**
     * Application generator, creates a BaseApplication unless replaced
     */
    private ApplicationGenerator mApplicationGenerator = new ApplicationGenerator() {
        @Override
        public Application getApplication(Object... params) {
            // Ignores its params and returns a new BaseApplication on each call; createObject
            // calls it for the APPLICATION object type.
            return new BaseApplication();
        }
    };

    /**
     * Custom generators for all default object types
     */
    private Map<WidgetType, WidgetGenerator> mGeneratorsForDefaultWidgetType = new HashMap<WidgetType, WidgetGenerator>();
    /**
     * Filled by setupDefaultGenerators; mapGeneratorForDefaultAssetType replaces entries, and
     * createObject picks the generator by the AssetType ordinal that javascript sends.
     */
    private Map<AssetType, AssetGenerator> mGeneratorsForDefaultAssetType = new HashMap<AssetType, AssetGenerator>();
    /**
     * Same scheme for actions, keyed by the ActionType ordinal sent as params[1].
     */
    private Map<ActionType, ActionGenerator> mGeneratorsForDefaultActionType = new HashMap<ActionType, ActionGenerator>();


    /**
     * Custom generators for all custom object types
     */
    private Map<String, WidgetGenerator> mGeneratorsForCustomWidgetType = new HashMap<String, WidgetGenerator>();
    /**
     * Custom generators are keyed by type name; createObject reaches them by turning the integer
     * from javascript back into the name through mCustomTypeByInteger.
     */
    private Map<String, AssetGenerator> mGeneratorsForCustomAssetType = new HashMap<String, AssetGenerator>();
    /**
     * Unlike the widget, asset, action and object generators, these are only reached through
     * getCustomFilter; createObject never builds a filter.
     */
    private Map<String, FilterGenerator> mGeneratorsForCustomFilterType = new HashMap<String, FilterGenerator>();
    private Map<String, ActionGenerator> mGeneratorsForCustomActionType = new HashMap<String, ActionGenerator>();
    /**
     * getCustomObject falls back to a plain new Object() when no generator is mapped for the name.
     */
    private Map<String, ObjectGenerator> mGeneratorsForCustomObjectType = new HashMap<String, ObjectGenerator>();

    // Custom types
    public static final int CUSTOM_WIDGET_RANGE_START = 10000;
    /**
     * Each custom kind owns CUSTOM_RANGE_LENGTH integers from its start, and createObject
     * classifies an incoming type integer by these ranges: for example 30005 falls in [30000,
     * 40000) and is built as an ACTION.
     */
    public static final int CUSTOM_ASSET_RANGE_START = 20000;
    public static final int CUSTOM_ACTION_RANGE_START = 30000;
    public static final int CUSTOM_FILTER_RANGE_START = 40000;
    public static final int CUSTOM_OBJECT_RANGE_START = 50000;
    /**
     * Width of every custom range; createObject treats any type integer at or above 60000 as
     * CUSTOM.
     */
    public static final int CUSTOM_RANGE_LENGTH = 10000;
    /**
     * Names added by addCustomInstructionType, exported to javascript as INSTRUCTION_<name>
     * constants in insertion order.
     */
    private List<String> mCustomInstructionTypes = new ArrayList<String>();
    /**
     * Read by getIntegerForCustomType and by initialize when it exports the custom constants; its
     * size is the shared counter described in mapGeneratorForCustomWidgetType.
     */
    private Map<String, Integer> mIntegerByCustomType = new HashMap<String, Integer>();
    /**
     * Reverse of mIntegerByCustomType, read by createObject to find the generator name for a
     * custom type integer and by getCustomTypeForInteger.
     */
    private Map<Integer, String> mCustomTypeByInteger = new HashMap<Integer, String>();

    /**
     * Stack of pushed activities and closable views such as modals, top at the end; addCurrentView
     * pushes, closeCurrentView pops, and computeCurrentActivity scans it from the top.
     */
    private List<Object> mStackedClosableViews;
    /**
     * Keyed by the object id of the pushed widget; pushActivityWithWidget stores the callback and
     * getAndRemovePushActivityCallback hands it out once, so a second push of the same widget
     * before that replaces the first callback.
     */
    private Map<Integer, SuccessErrorCallback> mPushActivityCallbacks;

    /**
     * Set by createObject when javascript creates the APPLICATION object; null until then.
     */
    private Application mApplication;
    /**
     * The topmost Activity in mStackedClosableViews, or the root activity when none is stacked, as
     * computed by computeCurrentActivity; stacked modals do not change it.
     */
    private Activity mCurrentActivity;
    /**
     * Ids handed out by addNativeObject, counting up from 1000000000; objects created from
     * javascript use the id carried by their instruction instead.
     */
    private int mNextNativeObjectId;

    /**
     * Every id that destroyObject tears down is added here and never removed, so a later destroy
     * of the same id stays silent instead of being logged.
     */
    private Set<Integer> mDestroyedObjectIds;

    /**
     * Per object, the ExtendedObject that owns its session-context callbacks; created lazily by
     * addCallbackForObjectIdAndSessionContextKey, removed and released by destroyObject, and
     * compared in the invalidate callback to tell whether the object is still alive.
     */
    private Map<Object, ExtendedObject> mReactiveObjectsByObject;

    /**
     * Registered objects, indexed by object id and by selectors
     */
    private Map<Integer, Object> mObjectsByObjectId;
    /**
     * Selector id to object, one object per id; a later setSelectorId for the same id replaces the
     * earlier object after logging.
     */
    private HashMap<String, Object> mObjectsBySelectorId;
    /**
     * Selector class to the objects carrying it, in the order they were added; an entry is dropped
     * when its last object is removed.
     */
    private HashMap<String, ArrayList<Object>> mObjectsBySelectorClass;
    /**
     * Reverse of mObjectsByObjectId; getObjectId reads it, including from the session's task
     * manager.
     */
    private Map<Object, Integer> mObjectIdsByObject;
    /**
     * Reverse of mObjectsBySelectorId, holding at most one selector id per object.
     */
    private HashMap<Object, String> mSelectorIdsByObject;
    /**
     * Reverse of mObjectsBySelectorClass; getSelectorClasses returns a copy, so callers may remove
     * classes while they iterate.
     */
    private HashMap<Object, HashSet<String>> mSelectorClassesByObject;

    /**
     * Map views to their widgets
     */
    private final HashMap<android.view.View, Widget> mWidgetsByView;
    /**
     * Views marked by markAsRootView; getMarkedRootView climbs the parent chain until it reaches
     * one of them.
     */
    private final HashSet<android.view.View> mRootViews;

    /**
     * List of all callback ids per object
     */
    private final HashMap<Object, HashSet<CallbackId>> mCallbackIdsByObject;
    /**
     * List of all callback id lists assigned to global events
     */
    private final HashMap<String, ArrayList<CallbackId>> mCallbackIdsByGlobalEventName;
    /**
     * List of all callback id lists assigned to events of particular objects
     */
    private final HashMap<Object, HashMap<String, ArrayList<CallbackId>>> mCallbackIdsByObjectAndEventName;
    /**
     * List of all callback id lists assigned to instruction types
     */
    private final HashMap<Object, HashMap<InstructionType, ArrayList<CallbackId>>> mCallbackIdsByObjectAndInstructionType;

    /**
     * List of event receiver lists assigned to events of particular objects
     */
    private final HashMap<Object, HashMap<String, ArrayList<EventReceiver>>> mEventReceiversByObjectAndEventName;
    /**
     * List of event receiver lists assigned to global events
     */
    private final HashMap<String, ArrayList<EventReceiver>> mEventReceiversByGlobalEventName;
    /**
     * Number of active touch locks
     */
    private int mNumberOfTouchLocks;

    /**
     * Get the default bridge instance
     * @return the bridge
     */
    public static Bridge getInstance() {
        return sInstance;
    }

    /**
     * Created eagerly when the class is first used; the constructor needs
     * ML451Activity.getCurrent() to be non-null at that moment and a thread with a Looper, since
     * it creates a Handler.
     */
    private static final Bridge sInstance = new Bridge();

    /**
     * Maps each built-in widget, action and asset type to a generator that ignores its params and
     * returns a new instance per call. It runs in the constructor, so mapGeneratorForDefault...
     * calls made later replace these entries. Types left without an entry, such as the CUSTOM
     * ones, make getWidget, getAsset and getAction return null.
     */
    private void setupDefaultGenerators() {
        mGeneratorsForDefaultWidgetType.put(WidgetType.EMPTY, new WidgetGenerator() {
            @Override
            public Widget getWidget(Object... params) {
                return new EmptyWidget();
            }
        });
        mGeneratorsForDefaultWidgetType.put(WidgetType.ZONES, new WidgetGenerator() {
            @Override
            public Widget getWidget(Object... params) {
                return new ZonesWidget();
            }
        });
        mGeneratorsForDefaultWidgetType.put(WidgetType.IMAGE, new WidgetGenerator() {
            @Override
            public Widget getWidget(Object... params) {
                return new ImageWidget();
            }
        });
        mGeneratorsForDefaultWidgetType.put(WidgetType.RICH_IMAGE, new WidgetGenerator() {
            @Override
            public Widget getWidget(Object... params) {
                return new RichImageWidget();
            }
        });
        mGeneratorsForDefaultWidgetType.put(WidgetType.ACTIVITY_INDICATOR, new WidgetGenerator() {
            @Override
            public Widget getWidget(Object... params) {
                return new ActivityIndicatorWidget();
            }
        });
        mGeneratorsForDefaultWidgetType.put(WidgetType.TEXT, new WidgetGenerator() {
            @Override
            public Widget getWidget(Object... params) {
                return new TextWidget();
            }
        });
        mGeneratorsForDefaultWidgetType.put(WidgetType.LINEAR_HORIZONTAL, new WidgetGenerator() {
            @Override
            public Widget getWidget(Object... params) {
                return new HorizontalLinearWidget();
            }
        });
        mGeneratorsForDefaultWidgetType.put(WidgetType.LINEAR_VERTICAL, new WidgetGenerator() {
            @Override
            public Widget getWidget(Object... params) {
                return new VerticalLinearWidget();
            }
        });
        mGeneratorsForDefaultWidgetType.put(WidgetType.GRID_VERTICAL, new WidgetGenerator() {
            @Override
            public Widget getWidget(Object... params) {
                return new VerticalGridWidget();
            }
        });
        mGeneratorsForDefaultWidgetType.put(WidgetType.LIST_VERTICAL, new WidgetGenerator() {
            @Override
            public Widget getWidget(Object... params) {
                return new VerticalListWidget();
            }
        });
        mGeneratorsForDefaultWidgetType.put(WidgetType.LIST_HORIZONTAL, new WidgetGenerator() {
            @Override
            public Widget getWidget(Object... params) {
                return new HorizontalListWidget();
            }
        });
        mGeneratorsForDefaultWidgetType.put(WidgetType.PAGER_HORIZONTAL, new WidgetGenerator() {
            @Override
            public Widget getWidget(Object... params) {
                return new HorizontalPagerWidget();
            }
        });
        mGeneratorsForDefaultWidgetType.put(WidgetType.DRAWER, new WidgetGenerator() {
            @Override
            public Widget getWidget(Object... params) {
                return new DrawerWidget();
            }
        });
        mGeneratorsForDefaultWidgetType.put(WidgetType.COVERFLOW, new WidgetGenerator() {
            @Override
            public Widget getWidget(Object... params) {
                return new CoverFlowWidget();
            }
        });
        mGeneratorsForDefaultWidgetType.put(WidgetType.WEB, new WidgetGenerator() {
            @Override
            public Widget getWidget(Object... params) {
                return new WebWidget();
            }
        });
        mGeneratorsForDefaultWidgetType.put(WidgetType.TEXTFIELD, new WidgetGenerator() {
            @Override
            public Widget getWidget(Object... params) {
                return new TextFieldWidget();
            }
        });
        mGeneratorsForDefaultWidgetType.put(WidgetType.SELECT, new WidgetGenerator() {
            @Override
            public Widget getWidget(Object... params) {
                return new SelectWidget();
            }
        });

        mGeneratorsForDefaultActionType.put(ActionType.PUSH_ACTIVITY, new ActionGenerator() {
            @Override
            public Action getAction(Object... params) {
                return new PushActivityAction();
            }
        });
        mGeneratorsForDefaultActionType.put(ActionType.PUSH_MODAL, new ActionGenerator() {
            @Override
            public Action getAction(Object... params) {
                return new PushModalAction();
            }
        });
        mGeneratorsForDefaultActionType.put(ActionType.HTTP, new ActionGenerator() {
            @Override
            public Action getAction(Object... params) {
                return new HTTPAction();
            }
        });
        mGeneratorsForDefaultActionType.put(ActionType.PROMPT, new ActionGenerator() {
            @Override
            public Action getAction(Object... params) {
                return new PromptAction();
            }
        });
        mGeneratorsForDefaultActionType.put(ActionType.ALERT, new ActionGenerator() {
            @Override
            public Action getAction(Object... params) {
                return new AlertAction();
            }
        });
        mGeneratorsForDefaultActionType.put(ActionType.OPEN, new ActionGenerator() {
            @Override
            public Action getAction(Object... params) {
                return new OpenAction();
            }
        });
        mGeneratorsForDefaultActionType.put(ActionType.REQUEST_ISSUE, new ActionGenerator() {
            @Override
            public Action getAction(Object... params) {
                return new RequestIssueAction();
            }
        });
        mGeneratorsForDefaultActionType.put(ActionType.REMOVE_ISSUE, new ActionGenerator() {
            @Override
            public Action getAction(Object... params) {
                return new RemoveIssueAction();
            }
        });
        mGeneratorsForDefaultActionType.put(ActionType.AUTHENTICATE, new ActionGenerator() {
            @Override
            public Action getAction(Object... params) {
                return new AuthenticateAction();
            }
        });

        mGeneratorsForDefaultAssetType.put(AssetType.ACCOUNT, new AssetGenerator() {
            @Override
            public Asset getAsset(Object... params) {
                return new AccountAsset();
            }
        });
        mGeneratorsForDefaultAssetType.put(AssetType.CATALOG, new AssetGenerator() {
            @Override
            public Asset getAsset(Object... params) {
                return new CatalogAsset();
            }
        });
        mGeneratorsForDefaultAssetType.put(AssetType.ISSUE, new AssetGenerator() {
            @Override
            public Asset getAsset(Object... params) {
                return new IssueAsset();
            }
        });
        mGeneratorsForDefaultAssetType.put(AssetType.LIBRARY, new AssetGenerator() {
            @Override
            public Asset getAsset(Object... params) {
                return new LibraryAsset();
            }
        });
    }

    /**
     * Constructor
     */
    private Bridge() {
        mDestroyedObjectIds = new HashSet<Integer>();
        // These three are read and written on the session's task manager too.
        mReactiveObjectsByObject = Collections.synchronizedMap(new HashMap<Object, ExtendedObject>());
        mJustAddedDelayedActions = new ArrayList<Runnable>();
        mDelayedActions = new ArrayList<Runnable>();

        mWidgetsByView = new HashMap<android.view.View, Widget>();
        mRootViews = new HashSet<android.view.View>();
        mObjectsByObjectId = Collections.synchronizedMap(new HashMap<Integer, Object>());
        mObjectsBySelectorId = new HashMap<String, Object>();
        mObjectsBySelectorClass = new HashMap<String, ArrayList<Object>>();
        mObjectIdsByObject = Collections.synchronizedMap(new HashMap<Object, Integer>());
        mSelectorIdsByObject = new HashMap<Object, String>();
        mSelectorClassesByObject = new HashMap<Object, HashSet<String>>();

        mCallbackIdsByObject = new HashMap<Object, HashSet<CallbackId>>();
        mCallbackIdsByGlobalEventName = new HashMap<String, ArrayList<CallbackId>>();
        mCallbackIdsByObjectAndEventName = new HashMap<Object, HashMap<String, ArrayList<CallbackId>>>();
        mCallbackIdsByObjectAndInstructionType = new HashMap<Object, HashMap<InstructionType, ArrayList<CallbackId>>>();
        mEventReceiversByObjectAndEventName = new HashMap<Object, HashMap<String, ArrayList<EventReceiver>>>();
        mEventReceiversByGlobalEventName = new HashMap<String, ArrayList<EventReceiver>>();

        mNextNativeObjectId = 1000000000;
        mKeyedStore = KeyedStore.byName("ml451");
        mReactiveCallbacksHolder = new ExtendedObject();

        // Runs on the task manager's thread and raises that thread to priority 9, one below
        // Thread.MAX_PRIORITY.
        mTaskManager.add(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY - 1);
            }
        }, false);
        mStackedClosableViews = new WeakArrayList<Object>();
        // Throws NullPointerException if no ML451Activity is current when the singleton is first
        // created.
        mApplicationContext = ML451Activity.getCurrent().getApplicationContext();
        mSession = Session.byName("widgets");
        // Bound to the looper of the thread running this constructor, so every later post through
        // getHandler runs on that thread.
        mHandler = new Handler();
        mInstructionDispatcher = new InstructionDispatcher(Bridge.this);
        mSessionAdapterBridge = new SessionAdapterBridge(mSession);

        mPushActivityCallbacks = new HashMap<Integer, SuccessErrorCallback>();

        // The stack is still empty here, so the current activity starts as the root activity.
        mCurrentActivity = getRootActivity();
        mConfig = Config.config();
        // Default generators are in place before any instruction can reach createObject.
        setupDefaultGenerators();

        // Starts the delayed-action loop, which reschedules itself every 50 ms for the life of the
        // process.
        performDelayedActions();
    }


    /**
     * Runs the delayed actions queued one cycle earlier, then reschedules itself
     */
    protected void performDelayedActions() {
        // The list is copied and cleared before running, so an action that calls addDelayedAction
        // lands in mJustAddedDelayedActions and runs on a later tick, not inside this loop.
        if (mDelayedActions.size() > 0) {
            List<Runnable> actions = new ArrayList<Runnable>(mDelayedActions);
            mDelayedActions.clear();
            for (Runnable r : actions) {
                r.run();
            }
        }
        // Moving the just-added actions only after the run step gives each one at least a full
        // tick: added just before a tick it runs about 50 ms later, added just after a tick about
        // 100 ms later.
        if (mJustAddedDelayedActions.size() > 0) {
            mDelayedActions.addAll(mJustAddedDelayedActions);
            mJustAddedDelayedActions.clear();
        }
        // Reposted unconditionally, so the loop never stops.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                performDelayedActions();
            }
        }, 50);
    }

    /**
     * Queues r for performDelayedActions; it never runs inside this call or on the very next tick.
     */
    public void addDelayedAction(Runnable r) {
        mJustAddedDelayedActions.add(r);
    }

    public KeyedStore getKeyedStore() {
        return mKeyedStore;
    }

    /**
     * False until javascript first calls sendInstructions.
     */
    public boolean isReady() {
        return mIsReady;
    }

    public void setListener(BridgeListener listener) {
        mListener = listener;
    }


    private void checkNumberOfWidgets() {
        int numViews = 0;
        int numWidgets = 0;
        for (Object obj : mObjectsByObjectId.values()) {
            if (obj instanceof Widget) {
                numWidgets++;
            }
        }
        numViews = mWidgetsByView.size();

        Log.i(TAG, "Views: "+numViews+" Widgets: "+numWidgets);

        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                checkNumberOfWidgets();
            }
        }, 1000);
    }

    public Session getSession() {
        return mSession;
    }

    public SessionAdapterBridge getSessionAdapterBridge() {
        return mSessionAdapterBridge;
    }

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Get the javascript bridge
     * @return the bridge
     */
    public JavascriptBridge getJavascriptBridge() {
        // Null until initialize has run.
        return mJavascriptBridge;
    }

    /**
     * Follows the current activity, so the returned context changes as activities are pushed and
     * closed; getApplicationContext is the one that outlives them.
     */
    public Context getContext() {
        return getCurrentActivity();
    }

    public Context getApplicationContext() {
        return mApplicationContext;
    }

    /**
     * Set the root URL that enables the bridge to connect to ml
     * @param rootURL the root url to talk to ml
     */
    public void setRootURL(String rootURL) {
        if (rootURL.endsWith("/")) {
            mRootURL = rootURL.substring(0, rootURL.length() - 1);
        } else {
            mRootURL = rootURL;
        }

        // Config is read relative to the trimmed root, so this must run before initialize exports
        // CONFIG to javascript.
        mConfig.appendData(mRootURL + "/config.data");
    }

    /**
     * Return the root URL to talk to ml
     * @return the root url
     */
    public String getRootURL() {
        // Without a trailing slash, as stored by setRootURL; null before setRootURL.
        return mRootURL;
    }

    /**
     * Initialize the bridge
     */
    public void initialize() {
        // Needs setRootURL first: the javascript bridge, the ml listing URL and the script paths
        // are all built from mRootURL.
        if (!mInitialized) {
            mInitialized = true;
            // create default options for ImageLoader
            DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder().cacheOnDisc(true).build();

            // initialize ImageLoader
            ImageLoaderConfiguration imageLoaderConfig = new ImageLoaderConfiguration.Builder(getContext()).defaultDisplayImageOptions(displayImageOptions).build();
            // ImageLoader is set up with disc caching as its default display option, using the
            // current activity as the builder context.
            ImageLoader.getInstance().init(imageLoaderConfig);

            mJavascriptBridge = new WebViewJavascriptBridge(getRootActivity().getApplicationContext(), mRootURL);
            // When the scripts are loaded the javascript initialize function is called; a failure
            // is only logged.
            mJavascriptBridge.setListener(new JavascriptBridge.JavascriptBridgeListener() {
                @Override
                public void onInitializeSuccess() {
                    Log.i(TAG, "Javascript bridge initialized.");
                    mJavascriptBridge.callJSFunction("initialize");
                }

                @Override
                public void onInitializeFailure() {
                    Log.e(TAG, "Failed to initialize javascript bridge.");
                }
            });

            // The one entry point javascript uses to drive native code: each argument is one batch
            // of raw instructions, parsed here and then dispatched on the handler's thread.
            mJavascriptBridge.exposeNativeFunction("sendInstructions", new JavascriptBridge.NativeFunction() {
                @Override
                public void run(Object[] arguments) {
                    // Kept outside the loops so the parse error log can show which raw instruction
                    // failed.
                    List<Object> rawInstruction = null;
                    for (Object a : arguments) {
                        final List<List<Object>> rawInstructions = (List<List<Object>>)a;
                        final List<Instruction> instuctionsToDispatch = new ArrayList<Instruction>(rawInstructions.size());

                        // A parse failure stops the batch at the failing entry; the instructions
                        // parsed before it are still dispatched below.
                        try {
                            for (List<Object> ai : rawInstructions) {
                                rawInstruction = ai;
                                final Instruction instruction = new Instruction(rawInstruction);
                                instuctionsToDispatch.add(instruction);
                            }
                        } catch (Throwable error) {
                            Log.e(TAG, "Error when parsing raw instruction: " + JSON.encode(rawInstruction), error);
                        }

                        // Dispatch is posted so batches run on the handler's thread in arrival
                        // order; an error stops the rest of its own batch but not later batches,
                        // which have their own posts.
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                Instruction instruction = null;
                                try {
                                    for (Instruction ai : instuctionsToDispatch) {
                                        instruction = ai;
                                        mInstructionDispatcher.dispatchInstruction(instruction);
                                    }
                                } catch (Throwable error) {
                                    Log.e(TAG, "Error when dispatching instruction: " + instruction + ". object: " + Bridge.this.get(instruction.objectId), error);
                                }
                            }
                        });
                    }

                    // The first call marks the bridge ready and tells the listener on the calling
                    // thread, possibly before the posted dispatch of that first batch has run.
                    if (!mIsReady) {
                        mIsReady = true;
                        if (mListener != null) {
                            mListener.onInitializeSuccess();
                        }
                    }
                }
            });

            // expose the global CONFIG, TYPE and P variables to the javascript code
            StringBuilder js = new StringBuilder();

            // config data
            js.append("this.CONFIG=" + JSON.encode(mConfig.getData()) + ";\n");

            // object types
            for (ObjectType objectType : ObjectType.values()) {
                // Every constant family uses enum ordinals, so reordering an enum changes the
                // numbers javascript and createObject exchange; ObjectType ordinals come back as
                // params[0] for values below 10000.
                js.append("this.TYPE_" + objectType.toString() + "=" + objectType.ordinal() + ";\n");
            }
            for (String customType : mGeneratorsForCustomWidgetType.keySet()) {
                js.append("this.TYPE_" + customType + "=" + mIntegerByCustomType.get(customType) + ";\n");
            }

            // widget animation types
            for (AnimationType animationType : AnimationType.values()) {
                js.append("this.ANIMATION_" + animationType.toString() + "=" + animationType.ordinal() + ";\n");
            }

            // widget types
            for (WidgetType widgetType : WidgetType.values()) {
                // WidgetType ordinals come back to createObject as params[1] when javascript
                // creates a widget.
                js.append("this.WIDGET_" + widgetType.toString() + "=" + widgetType.ordinal() + ";\n");
            }
            for (String customType : mGeneratorsForCustomWidgetType.keySet()) {
                js.append("this.WIDGET_" + customType + "=" + mIntegerByCustomType.get(customType) + ";\n");
            }

            // filter types
            for (FilterType filterType : FilterType.values()) {
                js.append("this.FILTER_" + filterType.toString() + "=" + filterType.ordinal() + ";\n");
            }
            for (String customType : mGeneratorsForCustomFilterType.keySet()) {
                js.append("this.FILTER_" + customType + "=" + mIntegerByCustomType.get(customType) + ";\n");
            }


            // asset types
            for (AssetType assetType : AssetType.values()) {
                js.append("this.ASSET_" + assetType.toString() + "=" + assetType.ordinal() + ";\n");
            }
            for (String customType : mGeneratorsForCustomAssetType.keySet()) {
                js.append("this.ASSET_" + customType + "=" + mIntegerByCustomType.get(customType) + ";\n");
            }

            // action types
            for (ActionType actionType : ActionType.values()) {
                js.append("this.ACTION_" + actionType.toString() + "=" + actionType.ordinal() + ";\n");
            }
            for (String customType : mGeneratorsForCustomActionType.keySet()) {
                js.append("this.ACTION_" + customType + "=" + mIntegerByCustomType.get(customType) + ";\n");
            }

            // instruction types
            for (InstructionType instructionType : InstructionType.values()) {
                js.append("this.INSTRUCTION_" + instructionType.toString() + "=" + instructionType.ordinal() + ";\n");
            }
            for (String customType : mCustomInstructionTypes) {
                js.append("this.INSTRUCTION_" + customType + "=" + mIntegerByCustomType.get(customType) + ";\n");
            }

            // encoded number constants: P<i> = 2000000000 + i*100, P<i>_<j> = P<i> + j, DP<i> = 2010000000 + i
            for (int i = 0; i <= 100; i++) {
                // Example: i = 5 gives P5 = 2000000500; for j = 30 both P5_30 and P5_3 equal
                // 2000000530, and j = 7 gives the zero-padded P5_07 = 2000000507.
                int val = 2000000000 + i*100;
                js.append("this.P"+i+"="+ val+";");
                // i = 100 only defines P100 = 2000010000, so the suffixed names stop at P99_99 =
                // 2000009999.
                if (i < 100) {
                    for (int j = 0; j < 100; j++) {
                        if (j < 10) {
                            js.append("this.P"+i+"_0"+j+"="+(val+j)+";");
                        } else {
                            js.append("this.P"+i+"_"+j+"="+(val+j)+";");
                            if (j % 10 == 0) {
                                js.append("this.P"+i+"_"+(j/10)+"="+(val+j)+";");
                            }
                        }
                    }
                }
                js.append("\n");
            }
            // DP0 to DP10000 run from 2010000000 to 2010010000, above every P value and below
            // Integer.MAX_VALUE, so no int here overflows.
            for (int i = 0; i <= 10000; i++) {
                int val = 2010000000;
                js.append("this.DP"+i+"="+ (val + i)+";");
                js.append("\n");
            }
            // All constants go to javascript in one script, handed over before the files are added
            // and before initialize is called below.
            mJavascriptBridge.executeJS(js.toString());


            // let the javascript bridge add all script files listed by ml and initialize them
            try {
                String url = null;
                Map<String, Object> ml = null;
                InputStream mlStream = null;
                // try getting ml file
                try {
                    // The listing is a JSON object read from root + /ml; a decode or read error
                    // leaves ml null and ends initialization below.
                    url = mRootURL + "/ml";
                    mlStream = Files.getStreamFromURL(url);
                    ml = (Map<String, Object>)JSON.decode(mlStream);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (mlStream != null) {
                        try {
                            mlStream.close();
                        } catch (IOException e) {}
                    }
                }

                // nothing was found
                if (ml == null) {
                    // Returning here leaves mInitialized true, so initialize will not try again
                    // and the javascript bridge is never initialized.
                    Log.e(TAG, "Unable to load js/coffee file listing at " + url);
                    return;
                } else if (!(ml.get("js") instanceof List)) {
                    Log.e(TAG, "No file listing in ml file at " + url);
                    return;
                }

                // load all files
                for (String subPath : (List<String>)ml.get("js")) {
                    Log.d(TAG, "Add js/coffee file: "+ mRootURL + "/" + subPath);
                    mJavascriptBridge.addFile(new File(Uri.parse(mRootURL + "/" + subPath).getPath()));
                }

                // Called only after every listed file is added; its outcome reaches the listener
                // set above.
                mJavascriptBridge.initialize();
            } catch (Throwable error) {
                // Any other failure, such as a js entry that is not a string, is logged and
                // swallowed.
                Log.e(TAG, "Error when initializing bridge.", error);
            }
        }
    }

    /**
     * Get the root activity
     * @return the root activity
     */
    public Activity getRootActivity() {
        // Read from ML451Activity.getCurrent() on each call, not cached.
        return ML451Activity.getCurrent();
    }

    /**
     * Get the integer that corresponds to the given custom type
     * @param type the string to transform to an int
     * @return the int that corresponds to that string, or -1 if none matches
     */
    public int getIntegerForCustomType(String type) {
        // Returns -1 for names never mapped; mapped names get integers of 10000 or more.
        Integer val = mIntegerByCustomType.get(type);
        return val == null ? -1 : val;
    }

    /**
     * Get the string that corresponds to a custom type integer
     * @param type the int you get the string for
     * @return the string, or null if you did not add a generator for this type
     */
    public String getCustomTypeForInteger(int type) {
        return mCustomTypeByInteger.get(type);
    }


    /**
     * Must be set before javascript creates its APPLICATION object, since createObject calls the
     * generator at that moment.
     */
    public void setApplicationGenerator(ApplicationGenerator generator) {
        mApplicationGenerator = generator;
    }

    /**
     * Replaces the built-in generator for that type; only objects created afterwards are affected.
     */
    public void mapGeneratorForDefaultWidgetType(WidgetType widgetType, WidgetGenerator generator) {
        mGeneratorsForDefaultWidgetType.put(widgetType, generator);
    }

    public void mapGeneratorForDefaultAssetType(AssetType assetType, AssetGenerator generator) {
        mGeneratorsForDefaultAssetType.put(assetType, generator);
    }

    public void mapGeneratorForDefaultActionType(ActionType actionType, ActionGenerator generator) {
        mGeneratorsForDefaultActionType.put(actionType, generator);
    }

    public void mapGeneratorForCustomWidgetType(String customType, WidgetGenerator generator) {
        mGeneratorsForCustomWidgetType.put(customType, generator);

        // Integers come from one counter shared by all kinds of custom type, added to each kind's
        // range start: a first widget type gets 10000, an asset type registered next gets 20001.
        int val = mIntegerByCustomType.size() + CUSTOM_WIDGET_RANGE_START;
        // Mapping the same name again gives it a new integer, and the old integer still resolves
        // to the name in mCustomTypeByInteger.
        mIntegerByCustomType.put(customType, val);
        mCustomTypeByInteger.put(val, customType);
    }

    public void mapGeneratorForCustomAssetType(String customType, AssetGenerator generator) {
        mGeneratorsForCustomAssetType.put(customType, generator);

        // Example: with two custom types already mapped, a new asset type gets 20002.
        int val = mIntegerByCustomType.size() + CUSTOM_ASSET_RANGE_START;
        mIntegerByCustomType.put(customType, val);
        mCustomTypeByInteger.put(val, customType);
    }

    public void mapGeneratorForCustomFilterType(String customType, FilterGenerator generator) {
        mGeneratorsForCustomFilterType.put(customType, generator);

        int val = mIntegerByCustomType.size() + CUSTOM_WIDGET_RANGE_START;
        mIntegerByCustomType.put(customType, val);
        mCustomTypeByInteger.put(val, customType);
    }

    public void mapGeneratorForCustomActionType(String customType, ActionGenerator generator) {
        mGeneratorsForCustomActionType.put(customType, generator);

        // With no custom types mapped yet, a first action type gets 30000.
        int val = mIntegerByCustomType.size() + CUSTOM_ACTION_RANGE_START;
        mIntegerByCustomType.put(customType, val);
        mCustomTypeByInteger.put(val, customType);
    }

    public void mapGeneratorForCustomObjectType(String customType, ObjectGenerator generator) {
        mGeneratorsForCustomObjectType.put(customType, generator);

        // Object types land at 50000 plus the shared count, which createObject reads back as
        // CUSTOM.
        int val = mIntegerByCustomType.size() + CUSTOM_OBJECT_RANGE_START;
        mIntegerByCustomType.put(customType, val);
        mCustomTypeByInteger.put(val, customType);
    }

    /**
     * Besides the integer, the name is kept in mCustomInstructionTypes so initialize exports it as
     * an INSTRUCTION_ constant.
     */
    public void addCustomInstructionType(String customType) {
        mCustomInstructionTypes.add(customType);

        int val = mIntegerByCustomType.size() + CUSTOM_WIDGET_RANGE_START;
        mIntegerByCustomType.put(customType, val);
        mCustomTypeByInteger.put(val, customType);
    }


    /**
     * Returns null when no generator is mapped for the name; the params go straight to the
     * generator.
     */
    public Filter getCustomFilter(String type, Object... params) {
        FilterGenerator generator = mGeneratorsForCustomFilterType.get(type);
        return generator == null ? null : generator.getFilter(params);
    }

    public Widget getCustomWidget(String type, Object... params) {
        WidgetGenerator generator = mGeneratorsForCustomWidgetType.get(type);
        return generator == null ? null : generator.getWidget(params);
    }

    public Asset getCustomAsset(String type, Object... params) {
        AssetGenerator generator = mGeneratorsForCustomAssetType.get(type);
        return generator == null ? null : generator.getAsset(params);
    }

    private Action getCustomAction(String type, Object... params) {
        ActionGenerator generator = mGeneratorsForCustomActionType.get(type);
        return generator == null ? null : generator.getAction(params);
    }

    /**
     * Unlike the other lookups this never returns null: an unmapped name yields a bare Object,
     * which createObject still registers.
     */
    private Object getCustomObject(String type, Object... params) {
        ObjectGenerator generator = mGeneratorsForCustomObjectType.get(type);
        return generator == null ? new Object() : generator.getObject(params);
    }

    private Widget getWidget(WidgetType widgetType, Object... params) {
        WidgetGenerator generator = mGeneratorsForDefaultWidgetType.get(widgetType);
        return generator == null ? null : generator.getWidget(params);
    }

    private Asset getAsset(AssetType assetType, Object... params) {
        AssetGenerator generator = mGeneratorsForDefaultAssetType.get(assetType);
        return generator == null ? null : generator.getAsset(params);
    }

    private Action getAction(ActionType actionType, Object... params) {
        ActionGenerator generator = mGeneratorsForDefaultActionType.get(actionType);
        return generator == null ? null : generator.getAction(params);
    }

    public Application getApplication() {
        return mApplication;
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    /**
     * The android.R.id.content view of the current activity's window, the parent of whatever was
     * set as its content.
     */
    public android.view.View getCurrentActivityRootView() {
        return getCurrentActivity().getWindow().getDecorView().findViewById(android.R.id.content);
    }

    /**
     * Returns the content view itself when it is an ExtendedView, otherwise the first such child
     * in index order, or null.
     */
    public ExtendedView getCurrentActivityLegacyExtendedView() {
        android.view.View view = getCurrentActivity().getWindow().getDecorView().findViewById(android.R.id.content);
        if (view instanceof ExtendedView) {
            view = (ExtendedView)view;
        } else if (view instanceof ViewGroup) {
            int len = ((ViewGroup)view).getChildCount();
            for (int i = 0; i < len; i++) {
                android.view.View child = ((ViewGroup)view).getChildAt(i);
                if (child instanceof ExtendedView) {
                    view = (ExtendedView)child;
                    return (ExtendedView)view;
                }
            }
            // only direct children are searched
            view = null;
        } else {
            view = null;
        }
        return (ExtendedView)view;
    }

    /**
     * Null unless the current activity is a WidgetActivity.
     */
    public AQuery getAQuery() {
        Activity activity = getCurrentActivity();
        return activity instanceof WidgetActivity ? ((WidgetActivity) activity).getAQuery() : null;
    }

    /**
     * The widget must already be registered: its object id is what the new WidgetActivity receives
     * as WIDGET_ID and what keys the stored callback.
     */
    public void pushActivityWithWidget(Widget widget, SuccessErrorCallback callback) {
        int objectId = getObjectId(widget);
        if (objectId == -1) {
            Log.e(TAG, "Unable to push activity with widget "+ widget +". Object id is undefined.");
            callback.onError(Maps.asMap("code", "unknown", "message", "Unable to push activity with widget "+ widget +". Object id is undefined."));
        } else {
            mPushActivityCallbacks.put(objectId, callback);

            Intent i = new Intent();
            i.setClass(getContext(), WidgetActivity.class);
            i.putExtra("WIDGET_ID", objectId);
            if (getCurrentActivity() == getRootActivity()) {
                // no transition animation when pushing from the root activity
                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }
            // Started from the current activity, so it opens on top of whatever is showing.
            getCurrentActivity().startActivity(i);
        }
    }

    /**
     * Returns the callback once and removes it; a second call for the same id returns null.
     */
    public SuccessErrorCallback getAndRemovePushActivityCallback(int objectId) {
        return mPushActivityCallbacks.remove(objectId);
    }

    /**
     * Closes the top of the stack; with nothing stacked it finishes the root activity instead.
     */
    public void closeCurrentView() {
        if (mStackedClosableViews.size() == 0) {
            getRootActivity().finish();
        } else {
            Object o = mStackedClosableViews.remove(mStackedClosableViews.size() - 1);
            if (o instanceof Activity) {
                Activity a = (Activity)o;
                a.finish();
                // The finished activity is also dropped from the object registry, then the current
                // activity is recomputed from what remains.
                remove(a);

                computeCurrentActivity();
            } else if (o instanceof Closable) {
                ((Closable)o).close();
            } else {
                Log.e(TAG, "Unable to close current: " + o);
            }
        }
    }

    /**
     * Example: with the stack [A1, modal, A2, modal2] the current activity is A2; with only
     * [modal] it is the root activity.
     */
    private void computeCurrentActivity() {
        Activity a = null;
        int len = mStackedClosableViews.size();
        for (int i = len - 1; i >= 0; i--) {
            Object o = mStackedClosableViews.get(i);
            if (o instanceof Activity) {
                a = (Activity)o;
                break;
            }
        }
        if (a == null) {
            a = getRootActivity();
        }
        mCurrentActivity = a;
    }

    /**
     * Removes the activity wherever it sits in the stack, not only from the top, then recomputes
     * the current activity.
     */
    public void removeWidgetActivity(WidgetActivity widgetActivity) {
        mStackedClosableViews.remove(widgetActivity);
        computeCurrentActivity();
    }

    public void removeLegacyReaderActivity(LegacyReaderActivity readerActivity) {
        mStackedClosableViews.remove(readerActivity);
        computeCurrentActivity();
    }

    /**
     * Pushing an object already on the stack does nothing, so nothing is stacked twice.
     */
    public void addCurrentView(Object o) {
        if (!mStackedClosableViews.contains(o)) {
            mStackedClosableViews.add(o);
            computeCurrentActivity();
        }
    }

    /**
     * As with pushActivityWithWidget, the widget must be registered; here the callback goes to the
     * modal rather than to mPushActivityCallbacks.
     */
    public void pushModalWithWidget(Widget widget, SuccessErrorCallback callback) {
        if (getObjectId(widget) == -1) {
            Log.e(TAG, "Unable to push modal with widget "+ widget +". Object id is undefined.");
            callback.onError(Maps.asMap("code", "unknown", "message", "Unable to push modal with widget "+ widget +". Object id is undefined."));
        } else {
            // The modal slides in from the top and back out to the top over a black backdrop at
            // 0.4 alpha, and is stacked so closeCurrentView can close it.
            WidgetModalView modal = new WidgetModalView(getContext(), widget, AnimationType.SLIDE_FROM_TOP, AnimationType.SLIDE_TO_TOP, Colors.asColor("rgba(0,0,0,0.4)"), callback);
            addCurrentView(modal);
        }
    }


    public int addNativeObject(Object object) {
        return addNativeObject(object, null);
    }

    /**
     * Register a native object on the bridge
     *
     * @param object the object
     * @param selector optional selector made of "#id" and class parts separated by dots
     * @return the object id
     */
    public int addNativeObject(Object object, String selector) {
        // Registration happens once per object: a second call logs and returns the first id,
        // ignoring the new selector.
        int previousId;
        if ((previousId = getObjectId(object)) != -1) {
            Log.e(TAG, "Native object "+object+" was already added to bridge with id "+previousId);
            return previousId;
        } else {
            // Ids come from the native counter: first 1000000000, then 1000000001, and so on.
            int objectId = mNextNativeObjectId++;
            put(objectId, object);
            if (object instanceof ObjectIdHolder) {
                ((ObjectIdHolder)object).setObjectId(objectId);
            }
            if (selector != null) {
                // Example: "#main.item" splits into "#main" and "item", giving selector id main
                // and class item; empty parts, such as the one before a leading dot, are skipped.
                for (String part : Strings.split(selector, ".")) {
                    if (part.length() > 0) {
                        if (part.charAt(0) == '#') {
                            setSelectorId(object, part.substring(1));
                        } else {
                            addSelectorClass(object, part);
                        }
                    }
                }
            }

            // Activities are registered but not announced; any other object is reported to
            // javascript with its ObjectType ordinal and raw selector, after its selectors are
            // set.
            if (!(object instanceof Activity)) {
                // notify javascript bridge about the new object
                ObjectType type = ObjectType.CUSTOM;
                if (object instanceof Widget) {
                    type = ObjectType.WIDGET;
                } else if (object instanceof Asset) {
                    type = ObjectType.ASSET;
                } else if (object instanceof Action) {
                    type = ObjectType.ACTION;
                }
                mInstructionDispatcher.postInstruction(InstructionType.CREATE_NATIVE_OBJECT, objectId, type.ordinal(), selector);
            }
            return objectId;
        }
    }

    /**
     * Reactive callbacks added here live on one shared holder on the widgets session, not on any
     * registered object; removeReactiveContext detaches them.
     */
    public SessionContext addReactiveCallback(SessionContext.SessionContextRunCallback callback) {
        return mReactiveCallbacksHolder.addReactiveCallback(callback, mSession);
    }

    public void removeReactiveContext(SessionContext context) {
        mReactiveCallbacksHolder.removeReactiveContext(context);
    }

    /**
     * The object's kind comes from params[0] and, for widgets, assets and actions, the concrete
     * type from params[1]; javascript chooses the id, so the object is stored under the
     * instruction's id rather than the native counter.
     */
    public Object createObject(final Instruction instruction) {
        int objectId = instruction.objectId;
        int typeInt = ((Number)instruction.params[0]).intValue();

        ObjectType type;
        // Below 10000 the value is an ObjectType ordinal, and one outside that enum throws
        // ArrayIndexOutOfBoundsException; from 10000 up the ranges decide the kind, for example
        // 20001 gives ASSET.
        if (typeInt >= CUSTOM_WIDGET_RANGE_START) {
            if (typeInt >= CUSTOM_OBJECT_RANGE_START && typeInt < CUSTOM_OBJECT_RANGE_START + CUSTOM_RANGE_LENGTH) {
                type = ObjectType.CUSTOM;
            } else if (typeInt >= CUSTOM_ACTION_RANGE_START && typeInt < CUSTOM_ACTION_RANGE_START + CUSTOM_RANGE_LENGTH) {
                type = ObjectType.ACTION;
            } else if (typeInt >= CUSTOM_ASSET_RANGE_START && typeInt < CUSTOM_ASSET_RANGE_START + CUSTOM_RANGE_LENGTH) {
                type = ObjectType.ASSET;
            } else if (typeInt >= CUSTOM_WIDGET_RANGE_START && typeInt < CUSTOM_WIDGET_RANGE_START + CUSTOM_RANGE_LENGTH) {
                type = ObjectType.WIDGET;
            } else {
                type = ObjectType.CUSTOM;
            }
        } else {
            type = ObjectType.values()[typeInt];
        }

        // create the object
        Object object = null;
        switch (type) {
            case WIDGET:
                // params[1] is the WidgetType ordinal; WidgetType.CUSTOM switches to the custom
                // generator named by the type integer from params[0].
                WidgetType widgetType = WidgetType.values()[((Number)instruction.params[1]).intValue()];
                if (widgetType == WidgetType.CUSTOM) {
                    String customType = mCustomTypeByInteger.get(typeInt);
                    // Custom generators get the full params array, type integers at positions 0
                    // and 1 included; an unknown name returns null, which is logged below.
                    object = getCustomWidget(customType, instruction.params);
                } else {
                    object = getWidget(widgetType, instruction.params);
                }
                break;

            case ASSET:
                AssetType assetType = AssetType.values()[((Number)instruction.params[1]).intValue()];
                if (assetType == AssetType.CUSTOM) {
                    String customType = mCustomTypeByInteger.get(typeInt);
                    object = getCustomAsset(customType, instruction.params);
                } else {
                    object = getAsset(assetType, instruction.params);
                }
                break;

            case ACTION:
                ActionType actionType = ActionType.values()[((Number)instruction.params[1]).intValue()];
                if (actionType == ActionType.CUSTOM) {
                    String customType = mCustomTypeByInteger.get(typeInt);
                    object = getCustomAction(customType, instruction.params);
                } else {
                    object = getAction(actionType, instruction.params);
                }
                break;

            case APPLICATION:
                object = mApplicationGenerator.getApplication(instruction.params);
                // The created application is also kept in mApplication, replacing any earlier one.
                mApplication = (Application)object;
                break;

            case CUSTOM:
                String customType = mCustomTypeByInteger.get(typeInt);
                // Never null, so a custom object is always registered; the default case that
                // follows only breaks.
                object = getCustomObject(customType, instruction.params);

            default:
                break;
        }
        // Only a non-null object is stored, under the id javascript chose; put logs if that id
        // already holds an object.
        if (object != null) {
            put(objectId, object);
            if (object instanceof ObjectIdHolder) {
                ((ObjectIdHolder)object).setObjectId(objectId);
            }
        } else {
            Log.e(TAG, "Failed to create object with id "+objectId+" from instruction "+instruction);
        }
        return object;
    }

    /**
     * Looks the object up by the instruction's id; only OnStartListener objects react, and a
     * missing id is logged rather than thrown.
     */
    public void startObject(Instruction instruction) {
        int objectId = instruction.objectId;
        Object object = get(objectId);
        if (object != null) {
            if (object instanceof OnStartListener) {
                ((OnStartListener)object).onStart();
            }
        } else {
            Log.e(TAG, "Failed to start object with id "+objectId+" from instruction "+instruction+". Object is null.");
        }
    }


    public Object destroyObject(Instruction instruction) {
        return destroyObject(instruction.objectId);
    }

    /**
     * An unregistered object maps to -1, which finds nothing and is logged as a failed destroy.
     */
    public Object destroyObject(Object object) {
        return destroyObject(getObjectId(object));
    }

    /**
     * Tears down in a fixed order: view, onDestroy, reactive holder and id, selectors,
     * object-keyed callback maps, and last the DESTROY_OBJECT message to javascript.
     */
    public Object destroyObject(int objectId) {
        Object object = get(objectId);
        if (object != null) {
            // Recorded first so that any later destroy for this id is recognized and not logged.
            mDestroyedObjectIds.add(objectId);
            if (object instanceof Widget) {
                ((Widget) object).destroyViewIfNeeded();
            }

            if (object instanceof OnDestroyListener) {
                ((OnDestroyListener) object).onDestroy();
            }

            // The holder and the id go together, so a session-key registration running on the
            // session's task manager cannot give the destroyed object a new holder in between.
            ExtendedObject reactiveObject;
            synchronized (mReactiveObjectsByObject) {
                reactiveObject = mReactiveObjectsByObject.remove(object);
                remove(objectId);
            }
            // Released outside the lock, once the object can no longer be found by its id.
            if (reactiveObject != null) {
                reactiveObject.release();
            }

            // The id is already unregistered here, so getObjectId returns -1 and the remove-class
            // events emitted by removeSelectorClass match no callback id.
            String selectorId;
            if ((selectorId = getSelectorId(object)) != null) {
                removeSelectorId(object, selectorId);
            }
            for (String selectorClass : getSelectorClasses(object)) {
                removeSelectorClass(object, selectorClass);
            }
            // Dropping the set afterwards also clears the empty set left once every class is gone.
            mSelectorClassesByObject.remove(object);

            // Only object-keyed maps are cleared; global event callbacks and receivers registered
            // by event name alone stay in place.
            mCallbackIdsByObject.remove(object);
            mCallbackIdsByObjectAndEventName.remove(object);
            mCallbackIdsByObjectAndInstructionType.remove(object);
            mEventReceiversByObjectAndEventName.remove(object);

            mInstructionDispatcher.postInstruction(InstructionType.DESTROY_OBJECT, objectId);


        } else {
            if (!mDestroyedObjectIds.contains(objectId)) {
                Log.e(TAG, "Failed to destroy object with id "+objectId+". Object is null.");
            }
        }
        return object;
    }

    /**
     * Returns null for unknown ids and for ids already destroyed.
     */
    public Object get(int objectId) {
        return mObjectsByObjectId.get(objectId);
    }

    /**
     * @param selector "#id" or ".class" selector
     * @return the object for an id selector, a list of objects for a class selector, or null
     */
    public Object get(String selector) {
        // An empty selector throws StringIndexOutOfBoundsException from charAt(0); any first
        // character other than # or . gives null.
        char first = selector.charAt(0);
        if (first == '#') {
            return getBySelectorId(selector.substring(1));
        } else if (first == '.') {
            return getBySelectorClass(selector.substring(1));
        } else {
            return null;
        }
    }

    public Object getBySelectorId(String selectorId) {
        return mObjectsBySelectorId.get(selectorId);
    }

    public Object getBySelectorClass(String selectorClass) {
        List<Object> objects = mObjectsBySelectorClass.get(selectorClass);
        // Always a fresh list, empty when no object has the class, so callers may change it
        // without touching the index.
        return objects != null ? new ArrayList<Object>(objects) : Collections.emptyList();
    }

    /**
     * Writes the id-to-object and object-to-id maps together, so getObjectId and get stay paired.
     */
    private void put(int objectId, Object object) {
        Object previous = mObjectsByObjectId.put(objectId, object);
        mObjectIdsByObject.put(object, objectId);

        if (previous != null) {
            Log.e(TAG, "Replacing an existing object for id: " + objectId + ". This should not happen.");
        }
    }

    /**
     * Unlike get, a selector starting with any other character is silently ignored.
     */
    public void putSelector(Object object, String selector) {
        char first = selector.charAt(0);
        if (first == '#') {
            setSelectorId(object, selector.substring(1));
        } else if (first == '.') {
            addSelectorClass(object, selector.substring(1));
        }
    }

    /**
     * The last call wins for a given selector id: the earlier object is replaced after a log.
     */
    public void setSelectorId(Object object, String selectorId) {
        mSelectorIdsByObject.put(object, selectorId);

        Object previous = mObjectsBySelectorId.put(selectorId, object);
        if (previous != null) {
            Log.e(TAG, "Replacing an existing object for selector id: #" + selectorId + ". This should not happen.");
        }
    }

    /**
     * Adding a class the object already has returns before emitting anything; a new class is
     * indexed both ways and then announced to the object's ADD_ON_ADD_SELECTOR_CLASS_CALLBACK
     * callbacks with the class name as argument.
     */
    public void addSelectorClass(Object object, String selectorClass) {
        ArrayList<Object> objects = mObjectsBySelectorClass.get(selectorClass);
        HashSet<String> objectClasses = mSelectorClassesByObject.get(object);
        if (objectClasses == null) {
            objectClasses = new HashSet<String>();
            mSelectorClassesByObject.put(object, objectClasses);
        } else if (objectClasses.contains(selectorClass)) {
            return;
        }
        objectClasses.add(selectorClass);

        if (objects != null) {
            if (!objects.contains(object)) {
                objects.add(object);
            }
        } else {
            objects = new ArrayList<Object>();
            objects.add(object);
            mObjectsBySelectorClass.put(selectorClass, objects);
        }

        emitEventForObjectAndInstructionType(object, InstructionType.ADD_ON_ADD_SELECTOR_CLASS_CALLBACK, selectorClass);
    }

    /**
     * An unknown id yields null, and removing the null key from the reverse map changes nothing.
     */
    private void remove(int objectId) {
        Object object = mObjectsByObjectId.remove(objectId);
        mObjectIdsByObject.remove(object);
    }

    /**
     * Used for finished activities; an unregistered object is ignored.
     */
    private void remove(Object object) {
        int objectId = getObjectId(object);
        if (objectId != -1) {
            remove(objectId);
        }
    }

    public void removeSelector(Object object, String selector) {
        char first = selector.charAt(0);
        if (first == '#') {
            removeSelectorId(object, selector.substring(1));
        } else if (first == '.') {
            removeSelectorClass(object, selector.substring(1));
        }
    }

    /**
     * The object's own id entry is dropped unconditionally; the log fires when the id was held by
     * another object or by none.
     */
    public void removeSelectorId(Object object, String selectorId) {
        mSelectorIdsByObject.remove(object);

        Object previous = mObjectsBySelectorId.remove(selectorId);
        if (previous != object) {
            Log.e(TAG, "Removing the selector id #" + selectorId + " of an object while it is another object that has this id is nonsense. Should not happen.");
        }
    }

    /**
     * If the object has a class set that lacks the class, nothing happens; if it has no set at
     * all, the list entry is still removed and the event still emitted.
     */
    public void removeSelectorClass(Object object, String selectorClass) {
        HashSet<String> objectClasses = mSelectorClassesByObject.get(object);
        if (objectClasses != null) {
            boolean didHaveClass = objectClasses.remove(selectorClass);
            if (!didHaveClass) {
                return;
            }
        }
        ArrayList<Object> objects = mObjectsBySelectorClass.get(selectorClass);
        if (objects != null) {
            objects.remove(object);
            // An empty list is dropped, so getBySelectorClass then returns a new empty list
            // instead.
            if (objects.size() == 0) {
                mObjectsBySelectorClass.remove(selectorClass);
            }
        }

        emitEventForObjectAndInstructionType(object, InstructionType.ADD_ON_REMOVE_SELECTOR_CLASS_CALLBACK, selectorClass);
    }

    /**
     * Check if the object was registered as a scripting object on the bridge
     *
     * @param object the object to test
     * @return true if the object is registered
     */
    public boolean contains(Object object) {
        // Both maps must agree: the object needs an id, and that id must still map to an object.
        int id = getObjectId(object);
        return id == -1 ? false : get(id) != null;
    }

    /**
     * Get the id of an object
     *
     * @param object the object to find
     * @return the object id, or -1 if undefined
     */
    public int getObjectId(Object object) {
        // -1 is the not-registered marker used throughout, including by the push and destroy
        // methods.
        Integer id = mObjectIdsByObject.get(object);
        return id == null ? -1 : id;
    }

    /**
     * Null when the object has no selector id.
     */
    public String getSelectorId(Object object) {
        String id = mSelectorIdsByObject.get(object);
        return id;
    }

    public Set<String> getSelectorClasses(Object object) {
        Set<String> classes = mSelectorClassesByObject.get(object);
        return classes == null ? Collections.<String>emptySet() : new HashSet<String>(classes);
    }

    public boolean hasSelectorClass(Object object, String selectorClass) {
        Set<String> classes = mSelectorClassesByObject.get(object);
        return classes == null ? false : classes.contains(selectorClass);
    }

    public void putWidgetForView(android.view.View view, Widget widget) {
        mWidgetsByView.put(view, widget);
    }

    /**
     * Removes the mapping even when it belonged to another widget, logging in that case.
     */
    public void removeWidgetForView(android.view.View view, Widget widget) {
        Widget mapped = mWidgetsByView.remove(view);
        if (mapped != widget) {
            Log.e(TAG, "Cannot remove widget "+widget+" for view "+view+" that was mapped to "+mapped+" instead.");
        }
    }

    public void removeWidgetForView(android.view.View view) {
        mWidgetsByView.remove(view);
    }

    /**
     * Returns the widget that is associated with a particular view
     *
     * @param view the view to find a matching widget for
     * @return the matching widget, or null if no widget is associated with that view
     */
    public Widget getWidgetForView(android.view.View view) {
        return mWidgetsByView.get(view);
    }

    /**
     * Marked views stop the upward search in getMarkedRootView.
     */
    public void markAsRootView(android.view.View view) {
        mRootViews.add(view);
    }

    public void unmarkAsRootView(android.view.View view) {
        mRootViews.remove(view);
    }

    public boolean isRootView(android.view.View view) {
        return mRootViews.contains(view);
    }

    /**
     * Starts with the view itself, so a marked view returns itself; null once the parent chain
     * ends without a marked view.
     */
    public android.view.View getMarkedRootView(android.view.View view) {
        while (!isRootView(view)) {
            ViewParent parent = view.getParent();
            view = parent instanceof android.view.View ? (android.view.View)parent : null;
            if (view == null) {
                return null;
            }
        }
        return view;
    }

    /**
     * A set, so adding the same callback id again has no effect; a mismatching object id is logged
     * but still stored.
     */
    public void addCallbackForObject(Object object, CallbackId callbackId) {
        HashSet<CallbackId> callbackIds = mCallbackIdsByObject.get(object);
        if (callbackIds == null) {
            callbackIds = new HashSet<CallbackId>();
            mCallbackIdsByObject.put(object, callbackIds);
        }

        int objectId = getObjectId(object);
        if (objectId != callbackId.objectId) {
            Log.e(TAG, "Adding a callback to an object with id "+objectId+" different than callback object id "+callbackId.objectId+" should not happen.");
        }

        callbackIds.add(callbackId);
    }

    /**
     * A list: the same callback id added twice is logged and stored twice, so emitGlobalEvent then
     * posts it twice.
     */
    public void addCallbackForGlobalEventName(String eventName, CallbackId callbackId) {
        ArrayList<CallbackId> callbackIds = mCallbackIdsByGlobalEventName.get(eventName);
        if (callbackIds == null) {
            callbackIds = new ArrayList<CallbackId>();
            mCallbackIdsByGlobalEventName.put(eventName, callbackIds);
        }

        if (callbackIds.contains(callbackId)) {
            Log.e(TAG, "Adding twice the same callback id "+callbackId.id+" to the same global event "+eventName+" should not happen.");
        }
        callbackIds.add(callbackId);
    }

    /**
     * Nested per object, then per event name; a duplicate is logged and kept, as in the global
     * list.
     */
    public void addCallbackForObjectAndEventName(Object object, String eventName, CallbackId callbackId) {
        HashMap<String, ArrayList<CallbackId>> callbackIdsByEvent = mCallbackIdsByObjectAndEventName.get(object);
        if (callbackIdsByEvent == null) {
            callbackIdsByEvent = new HashMap<String, ArrayList<CallbackId>>();
            mCallbackIdsByObjectAndEventName.put(object, callbackIdsByEvent);
        }
        ArrayList<CallbackId> callbackIdsForEvent = callbackIdsByEvent.get(eventName);
        if (callbackIdsForEvent == null) {
            callbackIdsForEvent = new ArrayList<CallbackId>();
            callbackIdsByEvent.put(eventName, callbackIdsForEvent);
        }

        if (callbackIdsForEvent.contains(callbackId)) {
            Log.e(TAG, "Adding twice the same callback id "+callbackId.id+" to the same event "+eventName+" of object "+object+" should not happen.");
        }
        callbackIdsForEvent.add(callbackId);
    }

    /**
     * Callbacks here are fired by emitEventForObjectAndInstructionType, for instance when selector
     * classes are added or removed.
     */
    public void addCallbackForObjectAndInstructionType(Object object, InstructionType type, CallbackId callbackId) {
        HashMap<InstructionType, ArrayList<CallbackId>> callbackIdsByInstruction = mCallbackIdsByObjectAndInstructionType.get(object);
        if (callbackIdsByInstruction == null) {
            callbackIdsByInstruction = new HashMap<InstructionType, ArrayList<CallbackId>>();
            mCallbackIdsByObjectAndInstructionType.put(object, callbackIdsByInstruction);
        }
        ArrayList<CallbackId> callbackIdsForEvent = callbackIdsByInstruction.get(type);
        if (callbackIdsForEvent == null) {
            callbackIdsForEvent = new ArrayList<CallbackId>();
            callbackIdsByInstruction.put(type, callbackIdsForEvent);
        }

        if (callbackIdsForEvent.contains(callbackId)) {
            Log.e(TAG, "Adding twice the same callback id " + callbackId.id + " to the same instruction type event " + type + " of object " + object + " should not happen.");
        }
        callbackIdsForEvent.add(callbackId);
    }

    /**
     * The work moves onto the session's task manager and the object's id is resolved there, so an
     * object destroyed in between ends in the null-object log.
     */
    public void addCallbackForObjectAndSessionContextKey(final Object object, final String key, final int parentContextNumber, final CallbackId callbackId) {
        mSession.getTaskManager().add(new Runnable() {
            @Override
            public void run() {
                addCallbackForObjectIdAndSessionContextKey(getObjectId(object), key, parentContextNumber, callbackId);
            }
        }, false);
    }


    /**
     * Creates one session context per registration that reads key, reports its value to javascript
     * as RUN_CALLBACK with [value, context number], and registers itself again after each
     * invalidation while the object and the parent context live.
     */
    private void addCallbackForObjectIdAndSessionContextKey(final int objectId, final String key, final int parentContextNumber, final CallbackId callbackId) {
        Object object = get(objectId);
        if (object == null) {
            Log.e(TAG, "Assign a callback id for session context key "+key+" on a null object should not happen.");
        } else if (callbackId.objectId != objectId) {
            Log.e(TAG, "Assign a callback id for session context key "+key+" on an object that have an id different than the object id on the callback should not happen.");
        } else {
            // add reactive callback, unless destroyObject has taken the object since
            ExtendedObject boundObject;
            synchronized (mReactiveObjectsByObject) {
                // Taken under the same lock destroyObject uses, so either the object is already
                // gone and nothing is added, or its holder exists until destroyObject removes and
                // releases it.
                if (get(objectId) != object) return;
                boundObject = mReactiveObjectsByObject.get(object);
                if (boundObject == null) {
                    boundObject = new ExtendedObject();
                    mReactiveObjectsByObject.put(object, boundObject);
                }
            }
            {
                SessionContext parentContext = null;
                // -1 means no parent; a parent that is gone or released cancels the registration.
                if (parentContextNumber != -1) {
                    parentContext = SessionContext.byNumber(parentContextNumber);
                    if (parentContext == null || parentContext.isReleased()) {
                        return;
                    }
                }
                SessionContext context = mSession.getNewContextForSession();
                context.setTaskManager(mSession.getTaskManager());
                if (parentContext != null) {
                    context.setParentContextNumber(parentContextNumber);
                }
                // The holder becomes the owner that the invalidate callback compares against the
                // live holder map.
                context.setOwner(boundObject);
                context.setOnRun(new SessionContext.SessionContextRunCallback() {
                    @Override
                    public void run(Object owner, final SessionContext context) {
                        // The value is read on the session's task manager, while the message to
                        // javascript is posted from the handler's thread.
                        final Object value = context.getForNestedKey(key);
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                mInstructionDispatcher.postInstruction(InstructionType.RUN_CALLBACK, objectId, callbackId.id, new Object[]{value, context.getNumber()});
                            }
                        });
                    }
                });
                context.setOnInvalidate(new SessionContext.SessionContextInvalidateCallback() {
                    @Override
                    public void invalidate(Object owner, SessionContext context) {
                        // Each context is released on invalidation and replaced by a fresh one
                        // rather than rerun.
                        context.release();
                        // register the callback again while its owner and parent context are still alive
                        boolean shouldRunAgain = false;
                        // For a destroyed object get returns null, and the holder map has no entry
                        // for null, so the comparison fails and the chain stops.
                        if (owner != null && owner == mReactiveObjectsByObject.get(get(objectId))) {
                            Integer parentNumber = context.getParentContextNumber();
                            if (parentNumber == null || parentNumber == -1) {
                                shouldRunAgain = true;
                            } else {
                                SessionContext parentContext = SessionContext.byNumber(parentNumber);
                                if (parentContext != null && !parentContext.isReleased()) {
                                    shouldRunAgain = true;
                                }
                            }
                        }
                        if (shouldRunAgain) {
                            // The fresh registration reads key again, so javascript gets the new
                            // value after each invalidation.
                            addCallbackForObjectIdAndSessionContextKey(objectId, key, parentContextNumber, callbackId);
                        }
                    }
                });
                boundObject.getContextList().add(context);
                context.run();
            }
        }
    }

    /**
     * Only callbacks registered with the object's current id are posted; an unregistered object
     * has id -1 and sends nothing.
     */
    public void emitEventForObject(Object object, String eventName, Object... arguments) {
        int objectId = getObjectId(object);
        HashMap<String, ArrayList<CallbackId>> callbacksByEventName = mCallbackIdsByObjectAndEventName.get(object);
        if (callbacksByEventName != null) {
            ArrayList<CallbackId> callbacks = callbacksByEventName.get(eventName);
            if (callbacks != null) {
                for (CallbackId callbackId : callbacks) {
                    if (callbackId.objectId == objectId) {
                        mInstructionDispatcher.postInstruction(InstructionType.RUN_CALLBACK, objectId, callbackId.id, arguments);
                    }
                }
            }
        }
    }

    /**
     * Global callbacks survive destroyObject, which only clears object-keyed maps.
     */
    public void emitGlobalEvent(String eventName, Object... arguments) {
        ArrayList<CallbackId> callbacks = mCallbackIdsByGlobalEventName.get(eventName);
        if (callbacks != null) {
            for (CallbackId callbackId : callbacks) {
                // Each callback is posted with its own object id, so global callbacks may belong
                // to different objects.
                mInstructionDispatcher.postInstruction(InstructionType.RUN_CALLBACK, callbackId.objectId, callbackId.id, arguments);
            }
        }
    }

    /**
     * The list elements are spread into separate callback arguments.
     */
    public void emitEventForObjectAndInstructionType(Object object, InstructionType type, List<Object> arguments) {
        emitEventForObjectAndInstructionType(object, type, arguments.toArray());
    }

    public void emitEventForObjectAndInstructionType(Object object, InstructionType type, Object... arguments) {
        int objectId = getObjectId(object);
        HashMap<InstructionType, ArrayList<CallbackId>> callbacksByInstructionType = mCallbackIdsByObjectAndInstructionType.get(object);
        if (callbacksByInstructionType != null) {
            ArrayList<CallbackId> callbacks = callbacksByInstructionType.get(type);
            if (callbacks != null) {
                for (CallbackId callbackId : callbacks) {
                    if (callbackId.objectId == objectId) {
                        mInstructionDispatcher.postInstruction(InstructionType.RUN_CALLBACK, objectId, callbackId.id, arguments);
                    }
                }
            }
        }
    }

    /**
     * Native receivers, unlike callback ids, are called directly by receiveEvent; a duplicate is
     * logged and kept.
     */
    public void addEventReceiverForObjectAndEventName(Object object, String eventName, EventReceiver receiver) {
        if (object == null) {
            Log.e(TAG, "Setting an event receiver to a null object for event "+eventName+" should not happen.");
        } else {
            HashMap<String, ArrayList<EventReceiver>> receiversByEventName = mEventReceiversByObjectAndEventName.get(object);
            if (receiversByEventName == null) {
                receiversByEventName = new HashMap<String, ArrayList<EventReceiver>>();
                mEventReceiversByObjectAndEventName.put(object, receiversByEventName);
            }
            ArrayList<EventReceiver> receiversForEventName = receiversByEventName.get(eventName);
            if (receiversForEventName == null) {
                receiversForEventName = new ArrayList<EventReceiver>();
                receiversByEventName.put(eventName, receiversForEventName);
            }

            if (receiversForEventName.contains(receiver)) {
                Log.e(TAG, "Adding twice the same receiver " + receiver + " to the same event " + eventName + " of object " + object + " should not happen.");
            }
            receiversForEventName.add(receiver);
        }
    }

    public void addEventReceiverForGlobalEventName(String eventName, EventReceiver receiver) {
        ArrayList<EventReceiver> receivers = mEventReceiversByGlobalEventName.get(eventName);
        if (receivers == null) {
            receivers = new ArrayList<EventReceiver>();
            mEventReceiversByGlobalEventName.put(eventName, receivers);
        }

        if (receivers.contains(receiver)) {
            Log.e(TAG, "Adding twice the same receiver "+receiver+" to the same global event "+eventName+" should not happen.");
        }
        receivers.add(receiver);
    }

    /**
     * A null object is logged and ignored; an object without receivers for the event is silently
     * ignored.
     */
    public void receiveEvent(Object object, String eventName, Map<String, Object> params) {
        if (object == null) {
            Log.e(TAG, "Triggering and event " + eventName + " to a null object should not happen.");
        } else {
            HashMap<String, ArrayList<EventReceiver>> receiversByEventName = mEventReceiversByObjectAndEventName.get(object);
            if (receiversByEventName != null) {
                ArrayList<EventReceiver> receivers = receiversByEventName.get(eventName);
                if (receivers != null) {
                    // Receivers run synchronously on the caller's thread in registration order;
                    // the list is iterated in place, so a receiver must not add another to the
                    // same event while it runs.
                    for (EventReceiver r : receivers) {
                        r.onEvent(params);
                    }
                }
            }
        }
    }

    /**
     * Same in-place, in-order delivery as receiveEvent, for receivers registered by event name
     * alone.
     */
    public void receiveGlobalEvent(String eventName, Map<String, Object> params) {
        ArrayList<EventReceiver> receivers = mEventReceiversByGlobalEventName.get(eventName);
        if (receivers != null) {
            for (EventReceiver r : receivers) {
                r.onEvent(params);
            }
        }
    }

    /**
     * Get an URL from a path. http, https and file URLs are returned as is, other paths are prefixed with the root URL.
     *
     * @param path the path to return
     * @return the url, or null if none
     */
    public String asURL(String path) {
        if (path == null) {
            Log.e(TAG, "Giving null input to convert it as URL");
            return null;
        } else {
            if (!path.startsWith("https://") && !path.startsWith("http://") && !path.startsWith("file://")) {
                return path.startsWith("/") ? mRootURL + path : mRootURL+"/"+path;
            } else {
                return path;
            }
        }
    }

    /**
     * Send an event with the given arguments to the callbacks registered for it on the object.
     *
     * @param object the object
     * @param eventName the event name
     * @param arguments the event arguments
     */
    public void emitEvent(Object object, String eventName, List<Object> arguments) {
        // The list elements become the callback arguments one by one.
        emitEventForObject(object, eventName, arguments.toArray());
    }

    /**
     * Send an event without arguments to the callbacks registered for it on the object.
     *
     * @param object the object
     * @param eventName the event name
     */
    public void emitEventWithKeyValues(Object object, String eventName) {
        // Despite the name, no map is sent: the callbacks get no arguments.
        emitEventForObject(object, eventName);
    }

    /**
     * Convert a sequence of key-values to a map and send it as event argument to the callbacks registered on the object.
     *
     * @param object the object
     * @param eventName the event name
     */
    public void emitEventWithKeyValues(Object object, String eventName, String key1, Object val1) {
        // The pair becomes a single map argument, as in every key-value overload below.
        emitEventForObject(object, eventName, Maps.asMap(key1, val1));
    }

    /**
     * Convert a sequence of key-values to a map and send it as event argument to the callbacks registered on the object.
     *
     * @param object the object
     * @param eventName the event name
     */
    public void emitEventWithKeyValues(Object object, String eventName, String key1, Object val1, String key2, Object val2) {
        emitEventForObject(object, eventName, Maps.asMap(key1, val1, key2, val2));
    }

    /**
     * Convert a sequence of key-values to a map and send it as event argument to the callbacks registered on the object.
     *
     * @param object the object
     * @param eventName the event name
     */
    public void emitEventWithKeyValues(Object object, String eventName, String key1, Object val1, String key2, Object val2, String key3, Object val3) {
        emitEventForObject(object, eventName, Maps.asMap(key1, val1, key2, val2, key3, val3));
    }

    /**
     * Convert a sequence of key-values to a map and send it as event argument to the callbacks registered on the object.
     *
     * @param object the object
     * @param eventName the event name
     */
    public void emitEventWithKeyValues(Object object, String eventName, String key1, Object val1, String key2, Object val2, String key3, Object val3, String key4, Object val4) {
        emitEventForObject(object, eventName, Maps.asMap(key1, val1, key2, val2, key3, val3, key4, val4));
    }

    public void emitEvent(Object object, String eventName, String key1, Object val1, String key2, Object val2, String key3, Object val3, String key4, Object val4, String key5, Object val5) {
        emitEventForObject(object, eventName, Maps.asMap(key1, val1, key2, val2, key3, val3, key4, val4, key5, val5));
    }

    public void emitEvent(Object object, String eventName, String key1, Object val1, String key2, Object val2, String key3, Object val3, String key4, Object val4, String key5, Object val5, String key6, Object val6) {
        emitEventForObject(object, eventName, Maps.asMap(key1, val1, key2, val2, key3, val3, key4, val4, key5, val5, key6, val6));
    }

    public void emitEvent(Object object, String eventName, String key1, Object val1, String key2, Object val2, String key3, Object val3, String key4, Object val4, String key5, Object val5, String key6, Object val6, String key7, Object val7) {
        emitEventForObject(object, eventName, Maps.asMap(key1, val1, key2, val2, key3, val3, key4, val4, key5, val5, key6, val6, key7, val7));
    }

    public void emitEvent(Object object, String eventName, String key1, Object val1, String key2, Object val2, String key3, Object val3, String key4, Object val4, String key5, Object val5, String key6, Object val6, String key7, Object val7, String key8, Object val8) {
        emitEventForObject(object, eventName, Maps.asMap(key1, val1, key2, val2, key3, val3, key4, val4, key5, val5, key6, val6, key7, val7, key8, val8));
    }

    /**
     * Convert a sequence of key-values to a map and send it as argument to the callbacks registered for the global event.
     *
     * @param eventName the event name
     */
    public void emitGlobalEventWithKeyValues(String eventName, String key1, Object val1) {
        // Global callbacks receive the map as their only argument.
        emitGlobalEvent(eventName, Maps.asMap(key1, val1));
    }

    /**
     * Convert a sequence of key-values to a map and send it as argument to the callbacks registered for the global event.
     *
     * @param eventName the event name
     */
    public void emitGlobalEventWithKeyValues(String eventName, String key1, Object val1, String key2, Object val2) {
        emitGlobalEvent(eventName, Maps.asMap(key1, val1, key2, val2));
    }

    /**
     * Convert a sequence of key-values to a map and send it as argument to the callbacks registered for the global event.
     *
     * @param eventName the event name
     */
    public void emitGlobalEventWithKeyValues(String eventName, String key1, Object val1, String key2, Object val2, String key3, Object val3) {
        emitGlobalEvent(eventName, Maps.asMap(key1, val1, key2, val2, key3, val3));
    }

    /**
     * Convert a sequence of key-values to a map and send it as argument to the callbacks registered for the global event.
     *
     * @param eventName the event name
     */
    public void emitGlobalEventWithKeyValues(String eventName, String key1, Object val1, String key2, Object val2, String key3, Object val3, String key4, Object val4) {
        emitGlobalEvent(eventName, Maps.asMap(key1, val1, key2, val2, key3, val3, key4, val4));
    }

    public void emitGlobalEventWithKeyValues(String eventName, String key1, Object val1, String key2, Object val2, String key3, Object val3, String key4, Object val4, String key5, Object val5) {
        emitGlobalEvent(eventName, Maps.asMap(key1, val1, key2, val2, key3, val3, key4, val4, key5, val5));
    }

    public void emitGlobalEventWithKeyValues(String eventName, String key1, Object val1, String key2, Object val2, String key3, Object val3, String key4, Object val4, String key5, Object val5, String key6, Object val6) {
        emitGlobalEvent(eventName, Maps.asMap(key1, val1, key2, val2, key3, val3, key4, val4, key5, val5, key6, val6));
    }

    public void emitGlobalEventWithKeyValues(String eventName, String key1, Object val1, String key2, Object val2, String key3, Object val3, String key4, Object val4, String key5, Object val5, String key6, Object val6, String key7, Object val7) {
        emitGlobalEvent(eventName, Maps.asMap(key1, val1, key2, val2, key3, val3, key4, val4, key5, val5, key6, val6, key7, val7));
    }

    public void emitGlobalEventWithKeyValues(String eventName, String key1, Object val1, String key2, Object val2, String key3, Object val3, String key4, Object val4, String key5, Object val5, String key6, Object val6, String key7, Object val7, String key8, Object val8) {
        emitGlobalEvent(eventName, Maps.asMap(key1, val1, key2, val2, key3, val3, key4, val4, key5, val5, key6, val6, key7, val7, key8, val8));
    }


    /**
     * Locked while more adds than removes have happened.
     */
    public boolean isTouchLocked() {
        return mNumberOfTouchLocks > 0;
    }

    public void addTouchLock() {
        mNumberOfTouchLocks++;
    }

    public void removeTouchLock() {
        // Not clamped: a remove without a matching add drives the count negative, and the next add
        // then does not lock.
        mNumberOfTouchLocks--;
    }

    /**
     * Told once, on the first sendInstructions call from javascript, through onInitializeSuccess.
     */
    public interface BridgeListener {
        void onInitializeSuccess();
    }
}
