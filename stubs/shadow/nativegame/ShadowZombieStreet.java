/*
 * Stand-in for the native game (the C++ libraries cocosdenshion and game are not in this
 * project). Robolectric puts it in place of ZombieStreet's native methods; each call that the
 * game receives is recorded with its arguments, for a test or a run to read.
 */
package nativegame;

import Zb.emagine.jpn.ZombieStreet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(ZombieStreet.class)
public class ShadowZombieStreet extends ShadowActivity {
	public static final List<List<Object>> received = new ArrayList<List<Object>>();

	private static String record(Object... call) {
		received.add(Arrays.asList(call));
		return null;
	}

	@Implementation
	protected static String OnInviteFriend(String i_strErrorCode, String i_strMsg, String i_strData, int i_nGCount, int i_nTCount) {
		return record("OnInviteFriend", i_strErrorCode, i_strMsg, i_strData, i_nGCount, i_nTCount);
	}

	@Implementation
	protected static String OnGetInviteID(String i_strErrorCode, String i_strID) {
		return record("OnGetInviteID", i_strErrorCode, i_strID);
	}

	@Implementation
	protected static String OnAddGold(int i_nGold, int i_nType) {
		return record("OnAddGold", i_nGold, i_nType);
	}
}
