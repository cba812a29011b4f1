/*
 * Fetches a client ID in the background by sending params[1] to params[0]. It stores the ClientID
 * field of a response whose Result is "success", or a placeholder when the request returns
 * nothing. It then raises the volatile ready flag that MainActivity.getUserData polls. The ID and
 * the flag are static, so every reader shares one value per process.
 */
package ctrip.android.tv.client;

import android.os.AsyncTask;

import ctrip.android.tv.util.JsonUtil;
import ctrip.android.tv.util.Logger;
import ctrip.android.tv.util.NetUtil;

public class ClientIdTask extends AsyncTask<String,Void,Void>{
	private static String clientId;
	private static volatile boolean ready=false;

	@Override
	protected Void doInBackground(String... params) {
		String result=null;
		try {
			result=NetUtil.request(params[0], params[1]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A non-null reply whose Result is not "success" leaves clientId as it was (null on a
		// first run), but ready still becomes true.
		if(result!=null){
			if("success".equals(JsonUtil.getJsonString(result, "Result"))){
				String clientID= String.valueOf(JsonUtil.getJsonString(result, "ClientID"));
				setClientId(clientID);
				Logger.logInfo("clientId",clientID);
			}
		}else{
			setClientId("00000000000000000000");
		}
		// Written after clientId, so a thread that sees ready as true through the volatile read
		// also sees the ID stored before it.
		ClientIdTask.setReady(true);
		return null;
	}

	public static String getClientId() {
		return clientId;
	}

	public static void setClientId(String clientId) {
		ClientIdTask.clientId = clientId;
	}

	/**
	 * 标记ClientIdTask是否执行完毕
	 * @param ready
	 */
	public static void setReady(boolean ready){
		ClientIdTask.ready = ready;
	}
	public static boolean isReady(){
		return ready;
	}
}
