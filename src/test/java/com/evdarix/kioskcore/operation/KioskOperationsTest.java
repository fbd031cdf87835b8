/*
 * Each test starts from an activity returned by KioskServerContext.init and runs operations
 * through succeed, which yields the result map, or failure, which yields the error map.
 * catalogRights and logIn, from the same helper class, read the rights per issue mid and sign a
 * member in. valuesOf flattens a result's "value" list to one field per entry, so that lists can
 * be compared in order.
 */
package com.evdarix.kioskcore.operation;

import static com.evdarix.kioskcore.operation.KioskServerContext.catalogRights;
import static com.evdarix.kioskcore.operation.KioskServerContext.failure;
import static com.evdarix.kioskcore.operation.KioskServerContext.logIn;
import static com.evdarix.kioskcore.operation.KioskServerContext.succeed;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.evdarix.kioskcore.operation.consumable.ConsumableRetrieveOperation;
import com.evdarix.kioskcore.operation.consumable.ConsumableUseOperation;
import com.evdarix.kioskcore.operation.coupon.CouponUseOperation;
import com.evdarix.kioskcore.operation.issue.IssueSummaryOperation;
import com.evdarix.kioskcore.operation.member.MemberAuhenticateOperation;
import com.evdarix.kioskcore.operation.right.RightRetrieveOperation;
import com.evdarix.kioskcore.operation.term.TermRetrieveOperation;
import com.evdarix.kioskcore.utils.Lists;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The kiosk core's API operations against the kiosk server stand-in (stubs/kiosk-server).
 */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class KioskOperationsTest {

    private Activity mActivity;

    @Before
    public void setUp() throws Exception {
        mActivity = KioskServerContext.init();
    }

    /**
     * Keeps the entries' order; an entry without the key adds null.
     */
    private static List<Object> valuesOf(Map<String, Object> result, String key) {
        List<Object> values = new ArrayList<>();
        for (Map<String, Object> item : (List<Map<String, Object>>) result.get("value")) {
            values.add(item.get(key));
        }
        return values;
    }

    @Test
    public void authenticatesAMemberOnlyWithItsPassword() throws Exception {
        MemberAuhenticateOperation operation = new MemberAuhenticateOperation(mActivity);
        operation.setLogin("alice");
        operation.setPassword("alice-pw");
        Map<String, Object> member = succeed(operation);
        assertEquals("m-alice", member.get("mid"));
        assertEquals("Alice Martin", ((Map<String, Object>) member.get("info")).get("name"));
        // The password given at login is kept in the member's sync parameters.
        assertEquals("alice-pw", ((Map<String, Object>) ((Map<String, Object>) member.get("sync")).get("params")).get("password"));

        operation = new MemberAuhenticateOperation(mActivity);
        operation.setLogin("alice");
        operation.setPassword("bob-pw");
        // The same login with another member's password fails with this message.
        assertEquals("Wrong login or password.", failure(operation).get("message"));
    }

    @Test
    public void catalogRightsFollowTheMember() throws Exception {
        // Before any login, i-103 has no right.
        assertEquals(false, catalogRights(mActivity).get("i-103"));
        logIn(mActivity, "bob", "bob-pw");
        Map<String, Object> bobs = catalogRights(mActivity);
        assertEquals(true, bobs.get("i-101"));
        assertEquals(true, bobs.get("i-103"));
        RightRetrieveOperation rights = new RightRetrieveOperation(mActivity);
        rights.setTitles(Lists.asList("t-weekly"));
        rights.setVersions(Lists.asList("v-weekly"));
        // Filtered by the weekly title and version, bob's rights hold only i-103.
        assertEquals(List.of("i-103"), valuesOf(succeed(rights), "mid"));

        // A new activity from init before alice logs in; the checks below expect her own rights,
        // with i-103 not granted.
        mActivity = KioskServerContext.init();
        logIn(mActivity, "alice", "alice-pw");
        Map<String, Object> alices = catalogRights(mActivity);
        assertEquals(true, alices.get("i-101"));
        assertEquals(false, alices.get("i-103"));
    }

    @Test
    public void couponGrantsItsIssueAndAnUnknownOneFails() throws Exception {
        CouponUseOperation unknown = new CouponUseOperation(mActivity);
        unknown.setName("WINTER");
        assertEquals("Unknown coupon.", failure(unknown).get("message"));
        // The failed coupon grants nothing: i-102 stays without a right.
        assertEquals(false, catalogRights(mActivity).get("i-102"));

        CouponUseOperation coupon = new CouponUseOperation(mActivity);
        coupon.setName("SPRING");
        succeed(coupon);
        // A known coupon turns on the right to its issue.
        assertEquals(true, catalogRights(mActivity).get("i-102"));
    }

    @Test
    public void consumableIsSpentOnceOnAnIssueInItsScope() throws Exception {
        logIn(mActivity, "alice", "alice-pw");
        List<Object> consumables = valuesOf(succeed(new ConsumableRetrieveOperation(mActivity)), "mid");
        // Alice holds a single consumable.
        assertEquals(List.of("c-201"), consumables);

        ConsumableUseOperation outOfScope = new ConsumableUseOperation(mActivity);
        outOfScope.setConsumableMID("c-201");
        outOfScope.setIssueMID("i-103");
        // i-103 is outside the consumable's scope, so the use fails.
        failure(outOfScope);

        ConsumableUseOperation use = new ConsumableUseOperation(mActivity);
        use.setConsumableMID("c-201");
        use.setIssueMID("i-102");
        succeed(use);
        // Spending it grants i-102 and removes it from alice's consumables.
        assertEquals(true, catalogRights(mActivity).get("i-102"));
        assertEquals(List.of(), valuesOf(succeed(new ConsumableRetrieveOperation(mActivity)), "mid"));

        ConsumableUseOperation again = new ConsumableUseOperation(mActivity);
        again.setConsumableMID("c-201");
        again.setIssueMID("i-102");
        // A spent consumable cannot be used again, even on the same issue.
        failure(again);
    }

    @Test
    public void termsOfTheStoreInUseAreListed() throws Exception {
        TermRetrieveOperation operation = new TermRetrieveOperation(mActivity);
        // Terms are asked for with the payment service provider that the default context uses.
        operation.setPaymentServiceProvider(KioskCoreContext.defaultContext().getPaymentServiceProvider());
        Map<String, Object> terms = succeed(operation);
        assertEquals(List.of("term-month", "term-year"), valuesOf(terms, "mid"));
        // Each term lists its store product ids as a list of its own.
        assertEquals(List.of(List.of("com.example.kiosk.sub.month"), List.of("com.example.kiosk.sub.year")), valuesOf(terms, "product_ids"));
    }

    @Test
    public void summaryListsTheIssueArticles() throws Exception {
        IssueSummaryOperation operation = new IssueSummaryOperation(mActivity);
        operation.setIssueMID("i-101");
        // Titles come back in the order of the issue's articles.
        assertEquals(List.of("Welcome to the sample issue", "The second page"), valuesOf(succeed(operation), "title"));
    }
}
