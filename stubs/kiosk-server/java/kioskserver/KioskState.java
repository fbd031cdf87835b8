/*
 * Stand-in for the publisher's kiosk server: its data and state (see KioskServer). It answers each
 * JSON-RPC method from stubs/kiosk-server/data/kiosk.json and from what earlier calls changed:
 * rights gained through coupons and consumables, used consumables and tickets. Nothing is written
 * back to the data files.
 */
package kioskserver;

import com.dd.plist.PropertyListParser;

import net.arnx.jsonic.JSON;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

@SuppressWarnings({"unchecked", "rawtypes"})
class KioskState {

    /**
     * A JSON-RPC error: the server answers {"error": {code, message}}.
     */
    static class Fault extends Exception {
        final int mCode;

        Fault(int code, String message) {
            super(message);
            mCode = code;
        }
    }

    private final File mDataDir;
    private final Map<String, Object> mData;
    /** Issue mids each holder (a member mid or a device id) has a right to. */
    private final Map<String, Set<String>> mRights = new HashMap<>();
    private final Set<String> mUsedConsumables = new HashSet<>();
    private final Map<String, Map<String, Object>> mTickets = new HashMap<>();

    KioskState(File dataDir) throws IOException {
        mDataDir = dataDir;
        try (InputStream in = new FileInputStream(new File(dataDir, "kiosk.json"))) {
            mData = JSON.decode(in);
        }
        for (Map<String, Object> member : list("members")) {
            mRights.put((String) member.get("mid"), new HashSet<>((List<String>) member.get("rights")));
        }
    }

    String getBusiness() {
        return (String) mData.get("business");
    }

    String getBasicAuth() {
        return (String) mData.get("basic_auth");
    }

    synchronized Object call(String service, String method, Map<String, Object> params) throws Fault {
        switch (service + "/" + method) {
            case "member/authenticate": return authenticate(params);
            case "member/retrieve_from_alias": return value(memberInfo(find("members", "login", params.get("alias"))));
            case "catalog/retrieve": return value(catalog(params));
            case "category/retrieve": return value(categories(params));
            case "issue/retrieve": return value(issues(params));
            case "issue/get_summary": return value(summary(issue(params.get("issue"))));
            case "term/retrieve": return value(terms(params));
            case "consumable/retrieve": return value(consumables(holders(params)));
            case "consumable/use": return useConsumable(params);
            case "coupon/use": return useCoupon(params);
            case "sale/create": return createSale(params);
            case "ticket/create": return createTicket(params);
            case "purchase/purchase_issue": return register(issue(params.get("issue")), params);
            case "purchase/purchase_with_term": return register(find("terms", "mid", params.get("term")), params);
            case "right/retrieve": return value(rights(params));
            default: throw new Fault(-32601, "Method not found: " + service + "/" + method);
        }
    }

    /**
     * The issue mid a valid ticket opens, or null for an unknown ticket. An expired ticket is
     * dropped and reported as a Fault.
     */
    synchronized String issueForTicket(String ticketMid) throws Fault {
        Map<String, Object> ticket = mTickets.get(ticketMid);
        if (ticket == null) {
            return null;
        }
        if ((Long) ticket.get("expires") < System.currentTimeMillis()) {
            mTickets.remove(ticketMid);
            throw new Fault(403, "The ticket has expired.");
        }
        return (String) ticket.get("issue");
    }

    /** The unpacked sample folder whose archive the issue's content is. */
    File contentFolder(String issueMid) throws Fault {
        return new File(mDataDir, "content/" + issue(issueMid).get("content"));
    }

    private Object authenticate(Map<String, Object> params) throws Fault {
        Map<String, Object> credentials = (Map) ((Map) params.get("sync")).get("params");
        for (Map<String, Object> member : list("members")) {
            if (member.get("login").equals(credentials.get("login")) && member.get("password").equals(credentials.get("password"))) {
                return value(memberInfo(member));
            }
        }
        throw new Fault(403, "Wrong login or password.");
    }

    private List<Object> catalog(Map<String, Object> params) {
        Set<String> holders = holders(params);
        List<Object> catalog = new ArrayList<>();
        for (Map<String, Object> issue : list("issues")) {
            Map<String, Object> parent = (Map) issue.get("parent");
            if (matches(params.get("titles"), ((Map) parent.get("title")).get("mid"))
                    && matches(params.get("versions"), ((Map) parent.get("version")).get("mid"))) {
                catalog.add(record(issue, holders, params.get("accept_formats")));
            }
        }
        return catalog;
    }

    private List<Object> categories(Map<String, Object> params) {
        List<Object> categories = new ArrayList<>();
        for (Map<String, Object> category : list("categories")) {
            if (params.get("category") == null || category.get("mid").equals(params.get("category"))) {
                Map<String, Object> record = new LinkedHashMap<>(category);
                if (Boolean.TRUE.equals(params.get("with_titles"))) {
                    List<Object> titles = new ArrayList<>();
                    for (Object mid : (List) category.get("titles")) {
                        titles.add(find("titles", "mid", mid));
                    }
                    record.put("titles", titles);
                }
                categories.add(record);
            }
        }
        return categories;
    }

    private List<Object> issues(Map<String, Object> params) throws Fault {
        if (params.get("version") == null) {
            return Collections.singletonList(record(issue(params.get("issue")), holders(params), params.get("accept_formats")));
        }
        Map<String, Object> byVersion = new HashMap<>(params);
        byVersion.remove("titles");
        byVersion.put("versions", Collections.singletonList(params.get("version")));
        return catalog(byVersion);
    }

    /** The issue's table of contents, read from its sample folder's summary/summary.plist. */
    private List<Object> summary(Map<String, Object> issue) throws Fault {
        try {
            File product = new File(mDataDir, "content/" + issue.get("content") + "/issue");
            Map<String, Object> plist = (Map) PropertyListParser.parse(new File(product, "summary/summary.plist")).toJavaObject();
            List<Object> articles = new ArrayList<>();
            for (Map.Entry<String, Object> article : ((Map<String, Object>) plist.get("articles")).entrySet()) {
                Map<String, Object> record = new LinkedHashMap<>((Map) article.getValue());
                record.put("mid", article.getKey());
                record.put("pages", Arrays.asList((Object[]) record.get("pages")));
                articles.add(record);
            }
            return articles;
        } catch (Exception e) {
            throw new Fault(500, "No summary for this issue: " + e);
        }
    }

    private List<Object> terms(Map<String, Object> params) {
        List<Object> terms = new ArrayList<>();
        for (Map<String, Object> term : list("terms")) {
            if (((List) term.get("payment_service_providers")).contains(params.get("payment_service_provider"))
                    && (params.get("product_id") == null || ((List) term.get("product_ids")).contains(params.get("product_id")))) {
                terms.add(term);
            }
        }
        return terms;
    }

    /** The holders' consumables that are neither used nor expired. */
    private List<Object> consumables(Set<String> holders) {
        List<Object> consumables = new ArrayList<>();
        for (Map<String, Object> consumable : list("consumables")) {
            if (holders.contains(consumable.get("member")) && !mUsedConsumables.contains(consumable.get("mid"))
                    && ((String) consumable.get("expires_at")).compareTo(Instant.now().toString()) > 0) {
                consumables.add(consumable);
            }
        }
        return consumables;
    }

    /** Spends a consumable on an issue in its scope; its member gains a right to the issue. */
    private Object useConsumable(Map<String, Object> params) throws Fault {
        Map<String, Object> consumable = find("consumables", "mid", params.get("consumable"));
        Map<String, Object> issue = issue(params.get("issue"));
        if (consumable == null || !consumables(Collections.singleton((String) consumable.get("member"))).contains(consumable)) {
            throw new Fault(404, "Unknown, used or expired consumable.");
        }
        Map<String, Object> parent = (Map) issue.get("parent");
        for (Map.Entry<String, Object> scope : ((Map<String, Object>) consumable.get("scope")).entrySet()) {
            Object id = "issue".equals(scope.getKey()) ? issue.get("mid") : ((Map) parent.get(scope.getKey())).get("mid");
            if (!matches(scope.getValue() instanceof List ? scope.getValue() : Collections.singletonList(scope.getValue()), id)) {
                throw new Fault(403, "This consumable can't be used for this issue.");
            }
        }
        mUsedConsumables.add((String) consumable.get("mid"));
        grant((String) consumable.get("member"), (String) issue.get("mid"));
        return value(true);
    }

    /** A known coupon grants its issues to the member, or to the device without a member. */
    private Object useCoupon(Map<String, Object> params) {
        Map<String, Object> coupon = find("coupons", "name", params.get("name"));
        if (coupon == null) {
            return new LinkedHashMap<>(Map.of("value", false, "message", List.of(Map.of("text", "Unknown coupon."))));
        }
        String holder = (String) (params.get("member") != null ? params.get("member") : params.get("device_id"));
        for (Object issueMid : (List) coupon.get("issues")) {
            grant(holder, (String) issueMid);
        }
        return value(true);
    }

    /** A sale waiting for its payment; it grants nothing by itself. */
    private Object createSale(Map<String, Object> params) throws Fault {
        if (find("terms", "mid", params.get("term")) == null && params.get("issue") == null) {
            throw new Fault(404, "Unknown term.");
        }
        if (params.get("issue") != null) {
            issue(params.get("issue"));
        }
        Map<String, Object> sale = new LinkedHashMap<>();
        sale.put("mid", "sale-" + UUID.randomUUID());
        sale.put("status", "pending");
        for (String key : new String[]{"member", "term", "issue", "price"}) {
            sale.put(key, params.get(key));
        }
        return value(sale);
    }

    /** A ticket opens the issue's content for its lifetime (seconds, 600 by default). */
    private Object createTicket(Map<String, Object> params) throws Fault {
        Map<String, Object> issue = issue(params.get("issue"));
        if (!hasRight(issue, holders(params))) {
            throw new Fault(403, "No right to this issue.");
        }
        boolean released = false;
        for (Map<String, Object> release : (List<Map<String, Object>>) issue.get("releases")) {
            released |= release.get("format").equals(params.get("format"));
        }
        if (!released) {
            throw new Fault(404, "No release of this issue in format " + params.get("format") + ".");
        }
        int lifetime = params.get("lifetime") instanceof Number ? ((Number) params.get("lifetime")).intValue() : 600;
        Map<String, Object> ticket = new HashMap<>();
        ticket.put("mid", UUID.randomUUID().toString().replace("-", ""));
        ticket.put("issue", issue.get("mid"));
        ticket.put("expires", System.currentTimeMillis() + lifetime * 1000L);
        mTickets.put((String) ticket.get("mid"), ticket);
        return value(Map.of("mid", ticket.get("mid"), "lifetime", lifetime));
    }

    /**
     * Registration of a store purchase: there is no store here to verify a receipt with (and the
     * debug receipt "-" proves nothing), so every registration is refused.
     */
    private Object register(Map<String, Object> bought, Map<String, Object> params) throws Fault {
        if (bought == null || (params.get("product_id") != null && !((List) bought.getOrDefault("product_ids", List.of())).contains(params.get("product_id")))) {
            throw new Fault(404, "Unknown product.");
        }
        throw new Fault(402, "The store receipt can't be verified.");
    }

    private List<Object> rights(Map<String, Object> params) {
        Set<String> holders = holders(params);
        List<Object> rights = new ArrayList<>();
        for (Map<String, Object> issue : list("issues")) {
            if (!Boolean.TRUE.equals(issue.get("free")) && hasRight(issue, holders)
                    && matches(params.get("titles"), ((Map) ((Map) issue.get("parent")).get("title")).get("mid"))
                    && matches(params.get("versions"), ((Map) ((Map) issue.get("parent")).get("version")).get("mid"))) {
                rights.add(record(issue, holders, null));
            }
        }
        return rights;
    }

    private static Map<String, Object> value(Object value) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("value", value);
        return result;
    }

    private static Map<String, Object> memberInfo(Map<String, Object> member) throws Fault {
        if (member == null) {
            throw new Fault(404, "Unknown member.");
        }
        return Map.of("mid", member.get("mid"), "info", member.get("info"));
    }

    /** The issue as the app reads it: has_right for these holders, releases in accepted formats. */
    private Map<String, Object> record(Map<String, Object> issue, Set<String> holders, Object acceptFormats) {
        Map<String, Object> record = new LinkedHashMap<>(issue);
        record.put("has_right", hasRight(issue, holders));
        List<Object> releases = new ArrayList<>();
        for (Map<String, Object> release : (List<Map<String, Object>>) issue.get("releases")) {
            if (!(acceptFormats instanceof List) || ((List) acceptFormats).isEmpty() || ((List) acceptFormats).contains(release.get("format"))) {
                releases.add(release);
            }
        }
        record.put("releases", releases);
        return record;
    }

    private boolean hasRight(Map<String, Object> issue, Set<String> holders) {
        if (Boolean.TRUE.equals(issue.get("free"))) {
            return true;
        }
        for (String holder : holders) {
            if (mRights.containsKey(holder) && mRights.get(holder).contains(issue.get("mid"))) {
                return true;
            }
        }
        return false;
    }

    private void grant(String holder, String issueMid) {
        if (!mRights.containsKey(holder)) {
            mRights.put(holder, new HashSet<String>());
        }
        mRights.get(holder).add(issueMid);
    }

    /**
     * Who the call speaks for: the device, "member" and "members" (mids, or member maps with a
     * "mid").
     */
    private static Set<String> holders(Map<String, Object> params) {
        Set<String> holders = new HashSet<>();
        holders.add((String) params.get("device_id"));
        if (params.get("member") instanceof String) {
            holders.add((String) params.get("member"));
        }
        if (params.get("members") instanceof List) {
            for (Object member : (List) params.get("members")) {
                holders.add(member instanceof Map ? (String) ((Map) member).get("mid") : String.valueOf(member));
            }
        }
        return holders;
    }

    /** No filter list lets every value through. */
    private static boolean matches(Object filter, Object value) {
        return !(filter instanceof List) || ((List) filter).contains(value);
    }

    private Map<String, Object> issue(Object mid) throws Fault {
        Map<String, Object> issue = find("issues", "mid", mid);
        if (issue == null) {
            throw new Fault(404, "Unknown issue " + mid + ".");
        }
        return issue;
    }

    private Map<String, Object> find(String list, String key, Object value) {
        for (Map<String, Object> item : list(list)) {
            if (item.get(key).equals(value)) {
                return item;
            }
        }
        return null;
    }

    private List<Map<String, Object>> list(String key) {
        return (List<Map<String, Object>>) mData.get(key);
    }
}
