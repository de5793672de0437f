/*
 * Robolectric tests cover the partner tab: pages in a ViewPager for each partner, the lead
 * button's visibility for each user, changes written to the local store, search with clear and
 * back, and the send buttons that open the message form. setUp only boots Host and takes its
 * backend. Each test saves its own credentials through DataCache before launching, so the
 * logged-in user decides what the tab shows. Pages are found by the tag "ViewPage" followed by
 * their index.
 */
package com.telnolor.cyberlink.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnolor.cyberlink.Host;
import com.telnolor.cyberlink.MainActivity;
import com.telnolor.cyberlink.R;
import com.telnolor.cyberlink.backend.BackendStub;
import com.telnolor.cyberlink.models.Partners;
import com.telnolor.cyberlink.utils.DataCache;
import com.telnolor.cyberlink.utils.PartnersDataSource;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PartnerTest {
	private BackendStub backend;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		Host.boot();
		backend = Host.backend();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	/**
	 * Credentials are saved before the launch so the activity starts as that user; settleFirst
	 * lets the launch work finish before the tab is clicked, so the tab can use partners already
	 * stored.
	 */
	private void launch(String email, String password, boolean settleFirst) {
		DataCache.saveInternalCredentials(RuntimeEnvironment.getApplication(), email, password);
		activity = Host.launch(MainActivity.class, null);
		if (settleFirst) {
			Host.settle();
		}
		activity.findViewById(R.id.partnerLayout).performClick();
	}

	private ViewPager pager() {
		return (ViewPager) activity.findViewById(R.id.myviewpager);
	}

	private String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	/**
	 * Sets the text, then fires the keyboard's search action on the field as the search key would.
	 */
	private void search(String term) {
		((EditText) activity.findViewById(R.id.searchEdit)).setText(term);
		((EditText) activity.findViewById(R.id.searchEdit)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Host.settle();
	}

	@Test
	public void partnerTabFetchesPartnersAndShowsTheirPages() {
		// The tab is clicked while launch work is still pending, and everything is settled only
		// afterwards.
		launch("anna.meier@example.ch", "Anfrage2024", false);
		Host.settle();

		assertTrue(backend.requests().contains("getPartners"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(3, pager().getAdapter().getCount());
		View page = pager().findViewWithTag("ViewPage0");
		assertEquals("Alpen Netz AG", text(page, R.id.name));
		assertEquals("Martin Huber", text(page, R.id.fullname));
		assertEquals("Geschäftsführer", text(page, R.id.function));
		assertEquals("Bahnhofstrasse 12", text(page, R.id.address));
		assertEquals("+41 44 123 45 67", text(page, R.id.phone));
		assertEquals(View.VISIBLE, page.findViewById(R.id.leadSendenBtn).getVisibility());
		ImageView photo = (ImageView) page.findViewById(R.id.profileImg);
		// The photo loads asynchronously, so this settles up to 100 times until a drawable
		// appears, which bounds the wait.
		for (int i = 0; i < 100 && photo.getDrawable() == null; i++) {
			Host.settle();
		}
		assertNotNull(photo.getDrawable());
	}

	@Test
	public void storedPartnersShowWithoutLeadButtonForUserWhoCannotSendLeads() {
		launch("peter.keller@example.ch", "Kontakt2024", true);
		// Counted after the launch settled, so an equal count after a further settle means the tab
		// used stored partners and sent no getPartners.
		int fetches = Collections.frequency(backend.requests(), "getPartners");
		Host.settle();

		assertEquals(fetches, Collections.frequency(backend.requests(), "getPartners"));
		assertEquals(3, pager().getAdapter().getCount());
		// INVISIBLE, not GONE, so the button's space in the page layout stays.
		assertEquals(View.INVISIBLE, pager().findViewWithTag("ViewPage0").findViewById(R.id.leadSendenBtn).getVisibility());
	}

	@Test
	public void changedPartnerWrittenWithUpdateShowsItsNewName() {
		DataCache.saveInternalCredentials(RuntimeEnvironment.getApplication(), "anna.meier@example.ch", "Anfrage2024");
		activity = Host.launch(MainActivity.class, null);
		Host.settle();
		PartnersDataSource store = new PartnersDataSource(RuntimeEnvironment.getApplication());
		store.open();
		// Reads the first stored partner, closes the cursor, then writes the new name through
		// update.
		Cursor cursor = store.getAllPartners("");
		cursor.moveToFirst();
		Partners partner = PartnersDataSource.cursorToPartners(cursor);
		cursor.close();
		partner.setName("Alpen Netz Holding");
		store.update(partner);

		activity.findViewById(R.id.partnerLayout).performClick();
		Host.settle();
		assertEquals("Alpen Netz Holding", text(pager().findViewWithTag("ViewPage0"), R.id.name));
	}

	@Test
	public void searchFiltersLocalPartnersAndClearOrCloseBringsAllBack() {
		launch("anna.meier@example.ch", "Anfrage2024", true);
		Host.settle();
		// In the partner tab the header's right button opens the search bar.
		activity.findViewById(R.id.imageButtonRight).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.searchLayout).getVisibility());

		search("Rhein");
		assertEquals(1, pager().getAdapter().getCount());
		assertEquals("Rhein Daten GmbH", text(pager().findViewWithTag("ViewPage0"), R.id.name));

		((EditText) activity.findViewById(R.id.searchEdit)).setText("Firewall");
		// The text is set without the keyboard action, so the header button must run the search
		// too; the expected partner's name lacks the term, so matching is not by name alone.
		activity.findViewById(R.id.imageButtonRight).performClick();
		Host.settle();
		assertEquals("Seeland Security", text(pager().findViewWithTag("ViewPage0"), R.id.name));

		search("Nirgendwo");
		// With no match the adapter is empty and the pager lays out no pages.
		assertEquals(0, pager().getAdapter().getCount());
		assertEquals(0, pager().getChildCount());

		// Clearing brings back all three partners.
		activity.findViewById(R.id.clearImg).performClick();
		Host.settle();
		assertEquals(3, pager().getAdapter().getCount());

		search("Rhein");
		// Back while a filter is active closes the search bar, restores the full list and shows
		// the top layout again.
		activity.onBackPressed();
		Host.settle();
		assertEquals(3, pager().getAdapter().getCount());
		assertEquals(View.GONE, activity.findViewById(R.id.searchLayout).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.topLayout).getVisibility());
	}

	@Test
	public void sendButtonsOpenRecordFormForThatPartner() {
		launch("anna.meier@example.ch", "Anfrage2024", true);
		Host.settle();
		// The message button on page 0 opens the form titled with that page's contact.
		pager().findViewWithTag("ViewPage0").findViewById(R.id.mitteilungSendenBtn).performClick();
		Host.settle();
		SendenMessageFragment form = (SendenMessageFragment) activity.getSupportFragmentManager().findFragmentByTag("anfragen_senden");
		assertEquals("Nachricht an Martin Huber", ((TextView) form.getView().findViewById(R.id.title)).getText().toString());

		// Back returns to the pager; page 1's lead button then opens the same form tag, with its
		// partner field set to the second partner.
		activity.onBackPressed();
		Host.settle();
		pager().findViewWithTag("ViewPage1").findViewById(R.id.leadSendenBtn).performClick();
		Host.settle();
		form = (SendenMessageFragment) activity.getSupportFragmentManager().findFragmentByTag("anfragen_senden");
		assertEquals("Leads", ((TextView) form.getView().findViewById(R.id.title)).getText().toString());
		assertEquals("Rhein Daten GmbH", form.partner.getName());
	}
}
