/*
 * Keeps one User per preferences-name suffix and serves as the Metaps SDK receiver: retrieve adds
 * the reward to ZombieStreet gold, and finalizeOnError stores a failed offer as a tab-separated
 * line. Point totals and error lines sit in a private SharedPreferences file whose name is
 * PREF_NAME_USER_POINTS plus the suffix. Every instance reads the one static context set by the
 * latest getInstance call, so getInstance must run before any method that touches preferences.
 * Stored errors run newest first, and only the first thirty non-blank lines are read back.
 */
package Zb.emagine.jpn;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.metaps.sdk.MetapsFactory;
import net.metaps.sdk.Receiver;
import net.metaps.sdk.TapHistory;

public class User implements Receiver
{
	/**
	 * Static and shared by all instances; each getInstance call replaces it, and it stays null
	 * until the first call.
	 */
	private static Context context=null;
	/**
	 * Cache keyed by preferences suffix, so repeated calls with the same name return the same
	 * object, and the same lock for its synchronized blocks.
	 */
	private static HashMap<String, User> userMap=new HashMap<String, User>();

	private User(){
		this.preferencesName="_default";
	}

	private String preferencesName="_default";
	private User(String sharedPreferencesName){
		this.preferencesName=sharedPreferencesName;
	}

	protected static String PREF_NAME_USER_POINTS="metaps_sds_user_points";
	protected static String PREF_NAME_ITEM_AMOUNT="amount";

	private static final String PREF_ITEM_NAME_ERROR_CODE_ARRAY="metaps_result_errors";
	/**
	 * Cap on error lines read back by loadErrors, which also bounds what addError writes back.
	 */
	private static final int SAVING_ERROR_MAX=30;

	public static final User getInstance(Context context, String sharedPreferencesName){
		User.context=context;
		if(!userMap.containsKey(sharedPreferencesName)){
			User user=new User(sharedPreferencesName);
			userMap.put(sharedPreferencesName, user);
		}
		return userMap.get(sharedPreferencesName);
	}


	@Override
	public boolean retrieve(int amount, TapHistory tapHistory) {
		synchronized(this){
			String strErr=tapHistory.getErrorCode();
			if(strErr==null){
				// Gold is credited only when the history carries no error code; true is returned
				// either way.
				ZombieStreet.addGold(amount);
			}
		    return true;
		}
	}

	@Override
	public boolean finalizeOnError(TapHistory tapHistory){
		// Records the failure and reports it as handled.
		addError(tapHistory);
		return true;
	}


	public int getPoints(){
		synchronized(this){
			SharedPreferences pref=context.getSharedPreferences(getSharedPreferencesName(), Context.MODE_PRIVATE);
			return pref.getInt(PREF_NAME_ITEM_AMOUNT, 0);
		}
	}

	/**
	 * Subtracts with no lower bound and stores the result at once, so stored 50 and usePoints(80)
	 * leave -30.
	 */
	public int usePoints(int points){
		synchronized(this){
			SharedPreferences pref=context.getSharedPreferences(getSharedPreferencesName(), Context.MODE_PRIVATE);
			int amountPoints=pref.getInt(PREF_NAME_ITEM_AMOUNT, 0);
			amountPoints=amountPoints-points;

			SharedPreferences.Editor editor=pref.edit();
			editor.putInt(PREF_NAME_ITEM_AMOUNT, amountPoints);
			editor.commit();

			return amountPoints;
		}
	}

	/** \~japanese
	 * <b>保存されているインストール時のエラーを取得します。</b><br>
	 * メモリ上のエラーを取得するものではなく、保存されているエラーを取得するものです。<br>
	 * @return 保存された全エラー情報
	 * @see #getErrorTextLineList()
	 */
	public String getErrorsText(){
		// Joins the formatted lines with a trailing newline each, so an empty store gives an empty
		// string.
		List<String> errorMessageList=getErrorTextLineList();
		StringBuffer buf=new StringBuffer();
		Iterator<String> iterator=errorMessageList.iterator();
		while(iterator.hasNext()){
			buf.append(iterator.next()).append("\n");
		}
		return buf.toString();
	}

	/** \~japanese
	 * <b>保存されているインストール時のエラーを一行ずつのリストで取得します。</b><br>
	 * メモリ上のエラーを取得するものではなく、保存されているエラーを取得するものです。<br>
	 * @return 保存された全エラー情報
	 * @see #getErrorsText()
	 */
	public List<String> getErrorTextLineList(){
		List<String> savedErrors=this.loadErrors();
		List<String> messageList=new ArrayList<String>();

		Iterator<String> iterator=savedErrors.iterator();
		while(iterator.hasNext()){
			StringBuffer buf=new StringBuffer();
			// Fields are appId, appName, status, lastCode; missing trailing fields fall back to
			// defaults below.
			String[] elements=iterator.next().split("\t");
			String appId="";
			if(elements.length>=1){
				appId=elements[0];
			}
			String appName="";
			if(elements.length>=2){
				appName=elements[1];
			}
			// A line without a status field is shown as status 201.
			String status="201";
			if(elements.length>=3){
				status=elements[2];
			}
			String lastCode="";
			if(elements.length>=4){
				lastCode=elements[3];
			}

			try {
				int intStatus=Integer.parseInt(status);

				buf
				.append(appId)
				.append(":")
				.append(appName)
				.append(":")
				;

				// Statuses 201 and 202 get fixed texts; any other number shows the status and last
				// error code.
				if (201 == intStatus) {
					buf.append (" installed by another media!");
				} else if (202 == intStatus) {
					buf.append (" already installed!");
				} else {
					buf
					.append(" error ")
					.append (status)
					.append (":")
					.append (lastCode)
					;
				}
				messageList.add(buf.toString());
			}
			catch (NumberFormatException e) {
				// A line whose status is not a number is dropped from the output.
				continue;
			}
		}

		return messageList;
	}

	/** \~japanese
	 * セーブされているオファー結果をまとめて確定します.<br>
	 * 以下に返り値のステータスコードを記述します.<br>
	 * <ul>
	 * <li>-1: 処理が失敗しました.</li>
	 * </ul>
	 * @see #getPoints()
	 */
	public int confirmOfferResultAll() {
		synchronized(this){
			try {
				// Any exception from the SDK is printed and turned into the documented -1.
				return MetapsFactory.confirmOfferResultAll();
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}
		}
	}


	private void addError(TapHistory tapHistory){
		StringBuffer buf=new StringBuffer();
		// Null fields become empty strings, and the rest are trimmed, so the saved line always has
		// four tab-separated fields.
		String appName=tapHistory.getAppName()==null?"":tapHistory.getAppName().trim();
		String appId=tapHistory.getAppId()==null?"":tapHistory.getAppId().trim();
		String status=String.valueOf(tapHistory.getStatus());
		String lastCode=tapHistory.getErrorCode()==null?"":tapHistory.getErrorCode().trim();

		buf
		.append(appId)
		.append("\t")
		.append(appName)
		.append("\t")
		.append(status)
		.append("\t")
		.append(lastCode)
		.append("\n")
		;

		// The new line goes first and older ones follow, so with 30 saved lines the stored text
		// holds 31, and the oldest is cut on the next load.
		List<String> savedErrors=this.loadErrors();
		Iterator<String> iterator=savedErrors.iterator();
		while(iterator.hasNext()){
			String line=iterator.next();
			buf.append(line).append("\n");
		}

		SharedPreferences pref=context.getSharedPreferences(this.getSharedPreferencesName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=pref.edit();
		editor.putString(PREF_ITEM_NAME_ERROR_CODE_ARRAY, buf.toString());
		editor.commit();
	}



	private List<String> loadErrors(){
		synchronized(this){
			List<String> retList=new ArrayList<String>();
			SharedPreferences pref=context.getSharedPreferences(this.getSharedPreferencesName(), Context.MODE_PRIVATE);
			String contents=pref.getString(PREF_ITEM_NAME_ERROR_CODE_ARRAY, "");
			String[] errorStrArray=contents.split("\n");
			int errorCount=0;
			for(String line:errorStrArray){
				// Counting only non-blank lines means empty splits, such as from the trailing
				// newline, don't use up the cap.
				if(errorCount>=SAVING_ERROR_MAX){
					break;
				}
				if(line.trim().length()>0){
					errorCount++;
					retList.add(line);
				}
			}
			return retList;
		}
	}

	private String getSharedPreferencesName(){
		// With the suffix "_default" the file name becomes metaps_sds_user_points_default.
		return new StringBuffer(PREF_NAME_USER_POINTS).append(preferencesName).toString();
	}

}
