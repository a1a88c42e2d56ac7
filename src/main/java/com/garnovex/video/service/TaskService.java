/*
 * Runs a bound service that takes task requests from clients over the IBkService binder and sends
 * results back through client callbacks. A client first calls registerCallback to get an id. It
 * then passes that id with a request Bundle to startTask, and processReq picks an action by the
 * "__obj" key and hands it a completion callback. Results are posted to m_svcHandler, whose
 * handleMessage calls doCallback. doCallback looks the id up in m_mapCallbacks under the same lock
 * that registration uses.
 */
package com.garnovex.video.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import com.garnovex.common.service.AbstractAction;
import com.garnovex.common.service.IBkService;
import com.garnovex.common.service.IBkServiceCallback;
import com.garnovex.common.task.AbstractTask;
import com.garnovex.common.task.TaskCallbackIfc;
import com.garnovex.common.task.TaskEngine;
import com.garnovex.common.utils.ConstDef;
import com.garnovex.common.utils.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class TaskService extends Service {

	/**
	 * Message code that m_svcHandler sends on to doCallback; the callback id travels in arg1 and
	 * the result Bundle in the message data.
	 */
	static final int SVC_HANDLER_MSG_CALLBACK = 1;
	static final Logger logger = new Logger();

	/** callback id */
	int m_nCallbackId = 1;

	/** all registered callbacks, the key is the callback id */
	Map<Integer, IBkServiceCallback> m_mapCallbacks = new HashMap<Integer, IBkServiceCallback>();

	/** all the action executor classes */
	Map<String, AbstractAction> m_mapActions = new HashMap<String, AbstractAction>(10);

	/** handler: for service thread: call back all task end */
	Handler m_svcHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg != null) {
				try {
					switch (msg.what) {
						case SVC_HANDLER_MSG_CALLBACK :
							if (msg.getData() != null) {
								doCallback(msg.getData(), msg.arg1);
							}
							break;
					}
				}
				catch (Throwable t) {
					// Catching Throwable keeps one failed delivery from escaping handleMessage, so
					// later messages are still handled.
					logger.e("Exception: " + t);
				}
			}
		}
	};

	@Override
	public void onCreate() {
		// Actions are registered once per service instance, and processReq only reads the map
		// after that; their keys are the only "__obj" values a request can use.
		super.onCreate();

		// init the action processing classes
		m_mapActions.put("user", new UserAction(getApplicationContext()));
		m_mapActions.put("download", new DownloadAction(getApplicationContext()));
		m_mapActions.put("sys", new SysAction(getApplicationContext()));
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * process the request
	 * 
	 * @param param the parameter from UI
	 * @param callback_ui UI call back function
	 * @param cbId the callback id
	 * @return negative on failure
	 */
	private int processReq(final Bundle param, Runnable callback_ui, final int cbId) {
		// Stays -1 when param is null, "__obj" is missing or empty, or no action matches, and in
		// those cases no callback reaches the client.
		int ret = -1;
		if (param != null) {
			String obj = param.getString("__obj");
			if (obj != null && obj.length() > 0) {
				// to select the action class
				AbstractAction aa = m_mapActions.get(obj);
				if (aa != null) {
					TaskCallbackIfc cb = new TaskCallbackIfc() {

						@Override
						public void call(AbstractTask tsk) {
							try {
								// Keys are written in the order taskid, request params, task
								// result, and a later key overwrites an earlier one, so an
								// "errcode" in the result replaces one sent in the request.
								Bundle retb = new Bundle();
								if (tsk != null) {
									retb.putInt("taskid", tsk.getTaskGroupId());
								}
								retb.putAll(param);
								if (tsk != null) {
									Bundle br = tsk.getResultAsBundle();
									if (br != null) {
										retb.putAll(br);
									}
								}
								else {
									// A null task marks a request that never started, so it is
									// reported as a local error instead of a result.
									retb.putInt("errcode", ConstDef.LOCAL_EXCEPTION);
									retb.putString("errmsg", "No TaskDef");
								}
								TaskService.this.callback(retb, cbId);
							}
							catch (Exception ex) {
								logger.d(ex);
							}
						}

					};
					try {
						ret = aa.process(param, cb);
					}
					catch (Exception ex) {
						logger.e(ex);
					}
					// A negative return or an exception from the action still notifies the client
					// through the same callback with a null task, so the client sees errcode set
					// to ConstDef.LOCAL_EXCEPTION.
					if (ret < 0) {
						cb.call(null);
					}
				}
			}
		}
		return ret;
	}

	/**
	 * callback handler: let user interface update it's state
	 * 
	 * @param param the parameters
	 * @param cbId the callback id
	 */
	protected void callback(Bundle param, int cbId) {
		// Posting through the handler moves delivery onto the thread that created m_svcHandler,
		// not the task's thread. An id of 0 is still posted, but doCallback ignores any id below
		// 1, and registered ids start at 1.
		if (cbId >= 0) {
			Message msg = m_svcHandler.obtainMessage(SVC_HANDLER_MSG_CALLBACK);
			msg.arg1 = cbId;
			msg.setData(param);
			m_svcHandler.sendMessage(msg);
		}
	}

	/**
	 * REAL callback: let user interface update it's state
	 * 
	 * @param param the parameters
	 * @param cbId the callback id
	 */
	protected void doCallback(Bundle param, int cbId) {
		if (cbId > 0) {
			IBkServiceCallback cb = null;
			try {
				synchronized (m_mapCallbacks) {
					cb = m_mapCallbacks.get(new Integer(cbId));
				}
				// The lock covers only the lookup, so the remote call below runs without holding
				// m_mapCallbacks.
				if (cb != null) {
					cb.callback(param);
				}
			}
			catch (DeadObjectException e) {
				// A DeadObjectException means the client process is gone, so its entry is dropped
				// and later results for that id are discarded.
				logger.e("Callback DEADED!!!! remove it. id: " + cbId + ", cb: " + cb);
				synchronized (m_mapCallbacks) {
					m_mapCallbacks.remove(new Integer(cbId)); // callback has already been killed
				}
			}
			catch (Exception ex) {
				logger.e("Exception callback: " + ex);
			}
		}
	}

	/**
	 * The IBkService defined through IDL
	 */
	private final IBkService.Stub mBinder = new IBkService.Stub() {

		@Override
		public int startTask(Bundle param, int cbId) throws RemoteException {
			return processReq(param, null, cbId);
		}

		@Override
		public void cancelTask(int taskgroupId) throws RemoteException {
			// Ids outside the TaskEngine range are ignored without any error.
			if (taskgroupId >= ConstDef.TASKID_TASKENGINE_START
					&& taskgroupId <= ConstDef.TASKID_TASKENGINE_END) {
				TaskEngine.getInstance().cancelTaskGroup(taskgroupId);
			}
		}

		@Override
		public Bundle getInfo(String key) throws RemoteException {
			return null;
		}

		@Override
		public boolean setParam(String key, String value) throws RemoteException {
			return false;
		}

		@Override
		public int startDownload(String strUrl, String strFileName, boolean bResumeDownload,
				boolean bBodyCB, int cbId, String pro_tag) throws RemoteException {
			return 0;
		}

		@Override
		public int startBatchDownload(String strUrlPattern, String strFileNamePattern,
				int nResIdStart, int nResIdEnd, int nResIdWidth, boolean bResumeDownload,
				boolean bBodyCB, boolean bFileCB, int cbId, String pro_tag) throws RemoteException {
			return 0;
		}

		@Override
		public int registerCallback(IBkServiceCallback cb) throws RemoteException {
			synchronized (m_mapCallbacks) {
				// Ids start at 1 and grow by one per registration, so they are not reused; the
				// lock keeps two concurrent binder calls from getting the same id.
				int id = m_nCallbackId;
				m_mapCallbacks.put(new Integer(id), cb);
				m_nCallbackId++;
				return id;
			}
		}

		@Override
		public void unregisterCallback(IBkServiceCallback cb) throws RemoteException {
			synchronized (m_mapCallbacks) {
				Set<Map.Entry<Integer, IBkServiceCallback>> set = m_mapCallbacks.entrySet();
				Integer key = null;
				for (Map.Entry<Integer, IBkServiceCallback> s : set) {
					// Matches by reference, and if the same object was registered more than once,
					// only one of its entries is removed per call.
					if (s.getValue() == cb) {
						key = s.getKey();
					}
				}

				if (key != null) {
					m_mapCallbacks.remove(key);
				}
			}
		}

	};

}
