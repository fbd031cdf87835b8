package com.evdarix.ml451.core.widget.base;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.evdarix.ml451.core.activity.ML451ActivityRootViewHolder;
import com.evdarix.ml451.core.activity.ML451RootView;
import com.evdarix.ml451.core.additions.NotificationCenter;
import com.evdarix.ml451.core.additions.Strings;
import com.evdarix.ml451.core.additions.TaskManager;
import com.evdarix.ml451.core.additions.ValueHolder;
import com.evdarix.ml451.core.additions.object.ExtendedView;
import com.evdarix.ml451.core.session.Session;
import com.evdarix.ml451.core.session.SessionContext;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.instructions.RunnableInstruction;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of every widget. Its variables and content are evaluated in a reactive session context, so
 * the widget loads its params again whenever a session value it read changes. The "on" param maps
 * event names to instructions, run by triggerWidgetEvent, by touches and by _trigger.
 */
public class WidgetView extends ExtendedView {
	/**
	 * Set for a while after a double tap (MultiTouchView), during which taps raise no "action".
	 */
	public static boolean sDidJustDoubleTap = false;
	
	private static long sNextKey = 1;
	
	public interface ActionHandler {
		void run(Map<String, Object> info);
	}
	
	protected Map<String, Object> mParams;
	protected WidgetView mSelf;
	protected String mWid;
	protected Session mSession;
	protected WidgetLayoutDataSource mDataSource;
	protected Integer mContextNumber;
	
	private InstructionsEngineEnvironment mEnv;
	private RunnableInstruction mVariablesInstruction;
	private RunnableInstruction mContentInstruction;
	private String mName;
	private String mComputedName;
	private Integer mParentContextNumber;
	private Long mKey;
	private Map<String, Object> mVariables = new HashMap<String, Object>();
	private Map<String, ActionHandler> mActionHandlers = new HashMap<String, ActionHandler>();
	private boolean mShown = false;
	private Runnable mOnShow;
	private Map<String, Object> mRequestedParams;
	
	/**
	 * The params are first loaded once the constructors have returned, so subclass fields are set
	 * by then.
	 */
	public WidgetView(InstructionsEngineEnvironment env, RunnableInstruction variablesInstruction, RunnableInstruction contentInstruction, String name, String computedName, Integer parentContextNumber) {
		super(env.activity, new FrameLayout.LayoutParams(env.layout));
		
		mEnv = env;
		mVariablesInstruction = variablesInstruction;
		mContentInstruction = contentInstruction;
		mName = name;
		mComputedName = computedName;
		mParentContextNumber = parentContextNumber;
		mSelf = this;
		mDataSource = env.dataSource;
		
		synchronized (WidgetView.class) {
			mKey = sNextKey++;
		}
		WidgetUtils.setWidgetForKey(this, mKey);
		
		final Session session = env.context.getSession();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				addReactiveCallback(new SessionContext.SessionContextRunCallback() {
					@Override
					public void run(Object owner, SessionContext context) {
						evaluate(context);
					}
				}, session);
			}
		});
	}
	
	/**
	 * Evaluates variables and content in the context, which records what they read, and loads the
	 * result unless it equals the params last loaded or queued for loading.
	 */
	private void evaluate(SessionContext context) {
		context.setParentContextNumber(mParentContextNumber);
		mContextNumber = context.getNumber();
		// Child widgets find this one, their builder, by its context number.
		WidgetUtils.setWidgetForKey(this, mContextNumber);
		
		InstructionsEngineEnvironment env = new InstructionsEngineEnvironment(mEnv);
		env.context = context;
		env.setWidget(this);
		
		Map<String, Object> variables = new HashMap<String, Object>();
		if (mVariablesInstruction != null) {
			Object result = mVariablesInstruction.getComputedObject(env, variables);
			if (result instanceof Map) {
				variables.putAll((Map<String, Object>) result);
			}
		}
		mVariables = variables;
		
		Object content = mContentInstruction.getComputedObject(env, variables);
		// A copy, as subclasses change the params in prepareWidgetParams.
		final Map<String, Object> params = (content instanceof Map) ? new HashMap<String, Object>((Map<String, Object>) content) : new HashMap<String, Object>();
		prepareWidgetParams(params);
		
		final Map<String, Object> previousParams = mRequestedParams;
		ValueHolder refreshData = new ValueHolder();
		ValueHolder refreshView = new ValueHolder();
		WidgetUtils.compareParams(previousParams, params, refreshData, refreshView);
		if (!(Boolean) refreshData.value && !(Boolean) refreshView.value && WidgetUtils.areParamsEqual(previousParams.get("source"), params.get("source"))) {
			return;
		}
		
		mRequestedParams = params;
		mSession = WidgetUtils.getWidgetSessionWithParams(params);
		
		if (shouldLoadParamsInBackground()) {
			getBackgroundTaskManager().add(new Runnable() {
				@Override
				public void run() {
					loadParams(params, previousParams, new Runnable() {
						@Override
						public void run() {
							TaskManager.main().add(new Runnable() {
								@Override
								public void run() {
									didLoadParams();
								}
							}, false);
						}
					});
				}
			}, false);
		}
		else {
			loadParams(params, previousParams);
			didLoadParams();
		}
	}
	
	private void didLoadParams() {
		mShown = true;
		
		Runnable onShow = mOnShow;
		mOnShow = null;
		if (onShow != null) {
			onShow.run();
		}
		
		requestLayout();
	}
	
	/**
	 * Runs once the first params are loaded, at once if they already are.
	 */
	public void setOnShow(Runnable onShow) {
		if (mShown) {
			onShow.run();
		}
		else {
			mOnShow = onShow;
		}
	}
	
	protected void prepareWidgetParams(Map<String, Object> params) {
	}
	
	protected boolean shouldLoadParamsInBackground() {
		return false;
	}
	
	/**
	 * previousParams is null on the first load. Subclasses read mParams once this has run.
	 */
	public void loadParams(final Map<String, Object> params, final Map<String, Object> previousParams) {
		mParams = params;
		mWid = Strings.asString(params.get("wid"));
		
		// On the main thread, as it changes the view (a background load is not there).
		TaskManager.main().add(new Runnable() {
			@Override
			public void run() {
				bindActionEvent(params, previousParams);
			}
		}, false);
		
		// Each "on" event also runs when _trigger posts it.
		if (previousParams != null && previousParams.get("on") instanceof Map) {
			for (Object event : ((Map<?, ?>) previousParams.get("on")).keySet()) {
				removeObserversForNotification("WidgetKitEvent_" + event);
			}
		}
		if (params.get("on") instanceof Map) {
			for (final Object event : ((Map<?, ?>) params.get("on")).keySet()) {
				observeNotification("WidgetKitEvent_" + event, new NotificationCenter.NotificationObserver(this) {
					@Override
					public void run(Object info) {
						triggerWidgetEvent((String) event, ((Map<?, ?>) info).get("info"));
					}
				});
			}
		}
	}
	
	/**
	 * The background form, called off the main thread when shouldLoadParamsInBackground().
	 */
	public void loadParams(Map<String, Object> params, Map<String, Object> previousParams, Runnable completion) {
		loadParams(params, previousParams);
		
		completion.run();
	}
	
	/**
	 * A widget with "action", "touchstart" or "touchend" handlers takes touches and clicks.
	 */
	public void bindActionEvent(Map<String, Object> params, Map<String, Object> oldParams) {
		if (respondsToWidgetEvent("action") || respondsToWidgetEvent("touchstart") || respondsToWidgetEvent("touchend")) {
			setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (!sDidJustDoubleTap) {
						triggerWidgetEvent("action", null);
					}
				}
			});
		}
		else {
			setOnClickListener(null);
			setClickable(false);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isClickable()) {
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
				triggerWidgetEvent("touchstart", null);
			}
			else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
				triggerWidgetEvent("touchend", null);
			}
		}
		
		return super.onTouchEvent(event);
	}
	
	public boolean respondsToWidgetEvent(String event) {
		return mParams != null && mParams.get("on") instanceof Map && ((Map<?, ?>) mParams.get("on")).containsKey(event);
	}
	
	public void triggerWidgetEvent(String event, Object data) {
		triggerWidgetEvent(event, data, null);
	}
	
	/**
	 * Runs the "on" instruction for the event with the widget's variables plus the data's entries,
	 * on the task manager if one is given, else at once.
	 */
	public void triggerWidgetEvent(String event, Object data, TaskManager taskManager) {
		final Object handler = respondsToWidgetEvent(event) ? ((Map<?, ?>) mParams.get("on")).get(event) : null;
		
		if (handler instanceof RunnableInstruction) {
			final Map<String, Object> variables = new HashMap<String, Object>(mVariables);
			if (data instanceof Map) {
				variables.putAll((Map<String, Object>) data);
			}
			
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					InstructionsEngineEnvironment env = new InstructionsEngineEnvironment(mEnv);
					env.setWidget(WidgetView.this);
					
					((RunnableInstruction) handler).getComputedObject(env, variables);
				}
			};
			
			if (taskManager != null) {
				taskManager.add(runnable, false);
			}
			else {
				runnable.run();
			}
		}
	}
	
	public void handleInternalAction(String action, ActionHandler handler) {
		mActionHandlers.put(action, handler);
	}
	
	public void triggerInternalAction(String action, Map<String, Object> info) {
		ActionHandler handler = mActionHandlers.get(action);
		
		if (handler != null) {
			handler.run(info);
		}
	}
	
	public boolean hasChangedOnKey(String key, Map<String, Object> previousParams, Map<String, Object> params) {
		return previousParams == null || !WidgetUtils.areParamsEqual(previousParams.get(key), params.get(key));
	}
	
	/**
	 * The nearest WidgetLayoutView above, or, before this widget is attached, the one above the
	 * widget that built it.
	 */
	public WidgetLayoutView getRootWidgetLayoutView() {
		for (ViewParent parent = getParent(); parent != null; parent = parent.getParent()) {
			if (parent instanceof WidgetLayoutView) {
				return (WidgetLayoutView) parent;
			}
		}
		
		WidgetView builder = WidgetUtils.getWidgetForKey(mParentContextNumber);
		
		return (builder != null && builder != this) ? builder.getRootWidgetLayoutView() : null;
	}
	
	public ML451RootView getActivityRootView() {
		return (getContext() instanceof ML451ActivityRootViewHolder) ? ((ML451ActivityRootViewHolder) getContext()).getRootView() : null;
	}
	
	public boolean isRootResizing() {
		WidgetLayoutView root = getRootWidgetLayoutView();
		
		return root != null && root.isResizing();
	}
	
	public Rect getFrameRelativeToRoot() {
		return getFrameRelativeTo(getRootWidgetLayoutView());
	}
	
	public TaskManager getBackgroundTaskManager() {
		return TaskManager.byName("widget_background");
	}
	
	public Object getKey() {
		return mKey;
	}
	
	public String getName() {
		return mName;
	}
	
	public String getComputedName() {
		return mComputedName;
	}
	
	public String getWid() {
		return mWid;
	}
	
	public WidgetLayoutDataSource getDataSource() {
		return mDataSource;
	}
}
