/*
 * Builds and edits smart group rules through the rule screen and the predicate screen it opens.
 * enterPredicate clicks a row of the rule screen, fills the predicate screen that request starts
 * and hands its result back. The tests count adapter rows and the rule's OR and AND lists to check
 * which row maps to which list. One test carries a new group from the editor through both screens
 * and into the provider. Another shows Cancel returning no intent, and the last shows where an OR
 * header's new list lands.
 */
package net.ixsaza.pi3.controls.sg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;

import net.ixsaza.pi3.EditorTestKit;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.data.model.ModelSmartGroup;
import net.ixsaza.pi3.mainview.editors.SmartGroupEditorActivity;
import net.ixsaza.pi3contract.provider.PIContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The smart group editor with its rule and predicate screens. */
@RunWith(RobolectricTestRunner.class)
public class SmartGroupRuleConfigureActivityTest {
	/**
	 * Created anew before each test and torn down after it; its mCr resolver reads the saved
	 * group.
	 */
	EditorTestKit mKit;

	@Before
	public void setUp() {
		mKit = new EditorTestKit();
	}

	@After
	public void tearDown() {
		mKit.tearDown();
	}

	/** Fills the predicate screen the rule screen opened and returns its result to it. */
	static void enterPredicate(SmartGroupRuleConfigureActivity rules, int row, String left, String operator, String right) {
		// performItemClick gets no view and id 0; only the row position decides which list and
		// slot change.
		rules.mListView.performItemClick(null, row, 0);
		ShadowActivity.IntentForResult toPredicate = EditorTestKit.started(rules);
		// 120 is the request code the rule screen uses for the predicate screen, so the result is
		// handed back under it.
		assertEquals(120, toPredicate.requestCode);
		SmartGroupPredicateConfigureActivity predicate = EditorTestKit.start(SmartGroupPredicateConfigureActivity.class, toPredicate.intent);
		// Left field, operator and right value are set directly on the predicate object rather
		// than through its widgets.
		predicate.mPredicate.setLeft(left);
		predicate.mPredicate.setOperator(operator);
		predicate.mPredicate.setRight(right);
		EditorTestKit.click(predicate, R.string.button_done);
		EditorTestKit.giveBack(rules, toPredicate, predicate);
	}

	/** Main menu "New smart group": a title and a rule of two OR-joined predicates are saved. */
	@Test
	public void savesNewSmartGroupWithRule() throws Exception {
		SmartGroupEditorActivity editor = EditorTestKit.start(SmartGroupEditorActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SmartGroupEditorActivity.class));
		EditorTestKit.edits(editor).get(0).setText("Shopping");
		// The editor field with this cookie opens the rule screen under request code 119.
		EditorTestKit.clickField(editor, "virtualPredicateOther");
		ShadowActivity.IntentForResult toRules = EditorTestKit.started(editor);
		assertEquals(119, toRules.requestCode);
		SmartGroupRuleConfigureActivity rules = EditorTestKit.start(SmartGroupRuleConfigureActivity.class, toRules.intent);

		// an empty rule has one empty AND list: its "and..." row only
		assertEquals(1, rules.mAdapter.getCount());
		enterPredicate(rules, 0, ModelSmartGroup.FIELD_TITLE, ModelSmartGroup.OPERATOR_CONTAINS, "milk");
		// now: predicate, "and...", OR header, "or..."
		assertEquals(4, rules.mAdapter.getCount());
		enterPredicate(rules, 3, ModelSmartGroup.FIELD_TITLE, ModelSmartGroup.OPERATOR_CONTAINS, "bread");
		assertEquals(2, rules.mRules.size());

		EditorTestKit.click(rules, R.string.button_done);
		// The cookie comes back unchanged so the editor can match the result to its field.
		assertEquals("virtualPredicateOther", shadowOf(rules).getResultIntent().getStringExtra("cookie"));
		EditorTestKit.giveBack(editor, toRules, rules);
		EditorTestKit.click(editor, R.string.button_done);
		assertTrue(editor.isFinishing());

		// The group is found by its title through a selection argument, not text joined into the
		// query.
		Cursor c = mKit.mCr.query(PIContract.PISmartGroups.CONTENT_URI, new String[] { "title", "predicate" }, "title=?", new String[] { "Shopping" }, null);
		assertTrue(c.moveToFirst());
		assertEquals("Shopping", c.getString(0));
		// The predicate column goes through getOtherPredicate before parseRule, and the parsed
		// lists are compared, not the raw text.
		String stored = ModelSmartGroup.getOtherPredicate(c.getString(1));
		c.close();
		ModelSmartGroup.PredicateOrList or = ModelSmartGroup.parseRule(stored);
		assertEquals(2, or.size());
		// Each AND list holds one predicate, in the order they were entered.
		assertEquals("milk", or.get(0).get(0).getRight());
		assertEquals("bread", or.get(1).get(0).getRight());
	}

	/** Rows map to the right list: a predicate row is replaced, an "and..." row appends; Cancel returns nothing. */
	@Test
	public void editsRowsInPlaceAndCancels() throws Exception {
		// A rule of one AND list holding one title predicate is built and sent as JSON text in the
		// rule extra.
		ModelSmartGroup.PredicateOrList or = new ModelSmartGroup.PredicateOrList();
		or.add(new ModelSmartGroup.PredicateAndList());
		or.get(0).add(new ModelSmartGroup.ComparisonPredicate(
				"{\"comparisonPredicate\":{\"leftExpr\":\"title\",\"operator\":\"[=...=]\",\"rightExpr\":\"tea\"}}"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SmartGroupRuleConfigureActivity.class);
		intent.putExtra("rule", or.toJson().toString());
		SmartGroupRuleConfigureActivity rules = EditorTestKit.start(SmartGroupRuleConfigureActivity.class, intent);

		// Row 0 is the tea predicate, so coffee replaces it in place.
		enterPredicate(rules, 0, ModelSmartGroup.FIELD_TITLE, ModelSmartGroup.OPERATOR_CONTAINS, "coffee");
		// Row 1 is that list's "and..." row, so c is appended after coffee and no new list
		// appears.
		enterPredicate(rules, 1, ModelSmartGroup.FIELD_TITLE, ModelSmartGroup.OPERATOR_BEGINS, "c");
		assertEquals(1, rules.mRules.size());
		assertEquals("coffee", rules.mRules.get(0).get(0).getRight());
		assertEquals("c", rules.mRules.get(0).get(1).getRight());

		EditorTestKit.click(rules, R.string.button_cancel);
		assertTrue(rules.isFinishing());
		// Cancel sets RESULT_CANCELED with no intent, so the caller gets no rule to apply.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(rules).getResultCode());
		assertNull(shadowOf(rules).getResultIntent());
	}

	/** The OR header between two lists, like the last list's, starts a new AND list. */
	@Test
	public void orHeaderBetweenListsStartsNewList() throws Exception {
		ModelSmartGroup.PredicateOrList or = new ModelSmartGroup.PredicateOrList();
		// Each value becomes its own AND list of one title predicate, giving two OR-joined lists.
		for (String v : new String[] { "tea", "milk" }) {
			ModelSmartGroup.PredicateAndList and = new ModelSmartGroup.PredicateAndList();
			and.add(new ModelSmartGroup.ComparisonPredicate(
					"{\"comparisonPredicate\":{\"leftExpr\":\"title\",\"operator\":\"[=...=]\",\"rightExpr\":\"" + v + "\"}}"));
			or.add(and);
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SmartGroupRuleConfigureActivity.class);
		intent.putExtra("rule", or.toJson().toString());
		SmartGroupRuleConfigureActivity rules = EditorTestKit.start(SmartGroupRuleConfigureActivity.class, intent);

		// rows: tea, "and...", OR header, milk, "and...", OR header, "or..."
		enterPredicate(rules, 2, ModelSmartGroup.FIELD_TITLE, ModelSmartGroup.OPERATOR_CONTAINS, "bread");
		// The header at row 2 sits between tea's and milk's lists, yet the new list comes out
		// last, after milk.
		assertEquals(3, rules.mRules.size());
		assertEquals("tea", rules.mRules.get(0).get(0).getRight());
		assertEquals("milk", rules.mRules.get(1).get(0).getRight());
		assertEquals("bread", rules.mRules.get(2).get(0).getRight());
	}
}
