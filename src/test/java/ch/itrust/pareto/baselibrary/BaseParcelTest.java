/*
 * Checks that BaseParetoSettings and BaseRequestResult come back field for field after a write to
 * and a read from an Android Parcel under Robolectric. Both tests go through roundTrip, which
 * serializes with writeToParcel and rebuilds with each class's CREATOR, so a field that is written
 * and read in a different order shows up as a wrong value.
 */
package ch.itrust.pareto.baselibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseParcelTest {

	/**
	 * Writes value into a pooled Parcel and reads a new object back with the given creator, then
	 * recycles the parcel once the copy is built.
	 */
	private static <T> T roundTrip(Parcelable value, Parcelable.Creator<T> creator) {
		Parcel parcel = Parcel.obtain();
		value.writeToParcel(parcel, 0);
		// Rewinds to the start; without this the creator would read from the end of the written
		// data.
		parcel.setDataPosition(0);
		T copy = creator.createFromParcel(parcel);
		parcel.recycle();
		return copy;
	}

	@Test
	public void paretoSettingsRoundTrip() {
		BaseParetoSettings settings = new BaseParetoSettings();
		// valueOf looks up the enum constant whose name equals the string, and the assertion below
		// expects me2all, so the test requires DELEGATION_MODE_ALL to name that constant.
		settings.setDelegationMode(BaseParetoSettings.SettingDelegationMode.valueOf(BaseParetoSettings.DELEGATION_MODE_ALL));
		settings.setStartupMessage("Willkommen");
		BaseParetoSettings copy = roundTrip(settings, BaseParetoSettings.CREATOR);
		assertEquals(BaseParetoSettings.SettingDelegationMode.me2all, copy.getDelegationMode());
		assertEquals("Willkommen", copy.getStartupMessage());

		// A fresh settings object with no delegation mode must round-trip to a null mode, so the
		// parcel format has to carry an unset mode.
		assertNull(roundTrip(new BaseParetoSettings(), BaseParetoSettings.CREATOR).getDelegationMode());
	}

	@Test
	public void requestResultRoundTrip() {
		BaseRequestResult result = new BaseRequestResult();
		result.status = 1;
		result.message = 220;
		result.json = "{\"list\":[]}";
		result.ad = "Werbung";
		BaseRequestResult copy = roundTrip(result, BaseRequestResult.CREATOR);
		assertEquals(1, copy.status);
		assertEquals(220, copy.message);
		assertEquals("{\"list\":[]}", copy.json);
		assertEquals("Werbung", copy.ad);
	}
}
