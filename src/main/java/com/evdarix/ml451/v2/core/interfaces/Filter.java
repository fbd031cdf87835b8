/*
 * Turns an Instruction into a predicate over an object, usually a Widget, and combines such
 * predicates. fromInstruction reads params[0] as an index into FilterType.values.VALUES and picks
 * a kind: the kinds without state are shared static instances, ratio, class and not-class kinds
 * are built with their values, and custom ones come from Bridge. Vertical, Horizontal and Ratio
 * test the widget itself, while Portrait, Landscape, Phone and Tablet ignore the object and ask
 * DeviceInfo. Every kind defines equals and hashCode so filters can sit in HashSets, which
 * BatchFilter uses to AND a set of distinct filters together.
 */
package com.evdarix.ml451.v2.core.interfaces;

import com.evdarix.ml451.core.additions.DeviceInfo;
import com.evdarix.ml451.v2.Bridge;
import com.evdarix.ml451.v2.core.constants.FilterType;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public abstract class Filter {
    /**
     * Shared instances for the kinds without state; their equals accepts any instance of the same
     * class, so reusing one instance changes no comparison.
     */
    private static final HorizontalFilter sHorizontalFilter = new HorizontalFilter();
    private static final VerticalFilter sVerticalFilter = new VerticalFilter();
    private static final PortraitFilter sPortraitFilter = new PortraitFilter();
    private static final LandscapeFilter sLandscapeFilter = new LandscapeFilter();
    private static final PhoneFilter sPhoneFilter = new PhoneFilter();
    private static final TabletFilter sTabletFilter = new TabletFilter();

    /**
     * Private, so only the classes nested here can extend Filter.
     */
    private Filter() {}

    /**
     * Returns whether the object passes this filter; the kinds that read widget size or
     * orientation return false for anything that is not a Widget.
     */
    public abstract boolean matchesWithObject(Object object);

    /**
     * Decodes a filter instruction whose params start with the FilterType index; RATIO expects a
     * two-number list in params[1], CLASS and NOT_CLASS a class name in params[1], and CUSTOM a
     * name in params[1] and an argument list in params[2].
     */
    public static Filter fromInstruction(Instruction instruction) {
        Filter result = null;
        // The index is cast through Number, so an Integer, Long or Double taken from the raw list
        // all work; an index outside VALUES throws ArrayIndexOutOfBoundsException.
        FilterType filterType = FilterType.values.VALUES[((Number) instruction.params[0]).intValue()];
        switch (filterType) {
            case VERTICAL:
                result = sVerticalFilter;
                break;
            case HORIZONTAL:
                result = sHorizontalFilter;
                break;
            case PORTRAIT:
                result = sPortraitFilter;
                break;
            case LANDSCAPE:
                result = sLandscapeFilter;
                break;
            case RATIO:
                // The first number is the inclusive lower bound and the second the exclusive upper
                // bound of the height-to-width ratio.
                List<Number> intervalBounds = (List<Number>) instruction.params[1];
                result = new RatioFilter(intervalBounds.get(0).floatValue(), intervalBounds.get(1).floatValue());
                break;
            case CUSTOM:
                // The argument list is turned into an array and passed with the name to Bridge,
                // which supplies the filter.
                result = Bridge.getInstance().getCustomFilter((String) instruction.params[1], ((List) instruction.params[2]).toArray());
                break;
            case PHONE:
                result = sPhoneFilter;
                break;
            case TABLET:
                result = sTabletFilter;
                break;
            case CLASS:
                result = new ClassFilter((String) instruction.params[1]);
                break;
            case NOT_CLASS:
                result = new NotClassFilter((String) instruction.params[1]);
                break;
        }
        // Stays null for any FilterType the switch does not handle.
        return result;
    }

    /**
     * Matches objects that Bridge reports as carrying the named selector class.
     */
    public static class ClassFilter extends Filter {
        private String mName;

        public ClassFilter(String name) {
            mName = name;
        }

        @Override
        public boolean matchesWithObject(Object object) {
            return Bridge.getInstance().hasSelectorClass(object, mName);
        }

        @Override
        public boolean equals(Object object) {
            // Equal when both are ClassFilters with the same name, so duplicates collapse inside a
            // BatchFilter set.
            return this == object || object instanceof ClassFilter && mName.equals(((ClassFilter) object).mName);
        }

        @Override
        public int hashCode() {
            // Each kind adds its own base to keep hashes apart: NotClassFilter 1000000,
            // ClassFilter 1001000, then 1002000 through 1008000 for Vertical, Horizontal,
            // Portrait, Landscape, Phone, Tablet and Ratio; BatchFilter subtracts 1000000 from
            // each when summing.
            return 1001000 + mName.hashCode();
        }

        @Override
        public String toString() {
            return "ClassFilter(" + mName + ")";
        }
    }

    /**
     * The exact negation of ClassFilter, so it matches every object Bridge reports without the
     * class, including objects that are not widgets.
     */
    public static class NotClassFilter extends Filter {
        private String mName;

        public NotClassFilter(String name) {
            mName = name;
        }

        @Override
        public boolean matchesWithObject(Object object) {
            return !Bridge.getInstance().hasSelectorClass(object, mName);
        }

        @Override
        public boolean equals(Object object) {
            return this == object || object instanceof NotClassFilter && mName.equals(((NotClassFilter) object).mName);
        }

        @Override
        public int hashCode() {
            return 1000000 + mName.hashCode();
        }

        @Override
        public String toString() {
            return "NotClassFilter(" + mName + ")";
        }
    }

    public static class VerticalFilter extends Filter {
        @Override
        public boolean matchesWithObject(Object object) {
            // Objects that are not widgets never match; the orientation answer comes from the
            // widget itself.
            return (object instanceof Widget) && ((Widget) object).isVertical();
        }

        @Override
        public boolean equals(Object object) {
            return this == object || object instanceof VerticalFilter;
        }

        @Override
        public int hashCode() {
            return 1002000;
        }

        @Override
        public String toString() {
            return "VerticalFilter";
        }
    }

    public static class HorizontalFilter extends Filter {
        @Override
        public boolean matchesWithObject(Object object) {
            return (object instanceof Widget) && ((Widget) object).isHorizontal();
        }

        @Override
        public boolean equals(Object object) {
            return this == object || object instanceof HorizontalFilter;
        }

        @Override
        public int hashCode() {
            return 1003000;
        }

        @Override
        public String toString() {
            return "HorizontalFilter";
        }
    }

    public static class PortraitFilter extends Filter {
        @Override
        public boolean matchesWithObject(Object object) {
            // Ignores the object, so the result depends only on DeviceInfo at call time.
            return DeviceInfo.isPortrait();
        }

        @Override
        public boolean equals(Object object) {
            return this == object || object instanceof PortraitFilter;
        }

        @Override
        public int hashCode() {
            return 1004000;
        }

        @Override
        public String toString() {
            return "PortraitFilter";
        }
    }

    public static class LandscapeFilter extends Filter {
        @Override
        public boolean matchesWithObject(Object object) {
            return DeviceInfo.isLandscape();
        }

        @Override
        public boolean equals(Object object) {
            return this == object || object instanceof LandscapeFilter;
        }

        @Override
        public int hashCode() {
            return 1005000;
        }

        @Override
        public String toString() {
            return "LandscapeFilter";
        }
    }

    public static class PhoneFilter extends Filter {
        @Override
        public boolean matchesWithObject(Object object) {
            // Like PortraitFilter, reads DeviceInfo only and ignores the object.
            return DeviceInfo.isPhone();
        }

        @Override
        public boolean equals(Object object) {
            return this == object || object instanceof PhoneFilter;
        }

        @Override
        public int hashCode() {
            return 1006000;
        }

        @Override
        public String toString() {
            return "PhoneFilter";
        }
    }

    public static class TabletFilter extends Filter {
        @Override
        public boolean matchesWithObject(Object object) {
            return DeviceInfo.isTablet();
        }

        @Override
        public boolean equals(Object object) {
            return this == object || object instanceof TabletFilter;
        }

        @Override
        public int hashCode() {
            return 1007000;
        }

        @Override
        public String toString() {
            return "TabletFilter";
        }
    }

    /**
     * Matches widgets whose height-to-width ratio lies in the half-open range from mFrom up to but
     * excluding mTo.
     */
    public static class RatioFilter extends Filter {
        private float mFrom;
        private float mTo;

        public RatioFilter(float from, float to) {
            mFrom = from;
            mTo = to;
        }

        @Override
        public boolean matchesWithObject(Object object) {
            boolean result = false;
            if (object instanceof Widget) {
                Widget widget = (Widget) object;
                // Multiplying by 1.0f forces float division: height 1920 and width 1080 give about
                // 1.778, which matches bounds 1.5 and 2.0. A width of 0 gives an infinite or NaN
                // ratio, which fails the range test for any finite bounds.
                float ratio = widget.getHeight() * 1.0f / widget.getWidth();
                if (ratio >= mFrom && ratio < mTo) {
                    result = true;
                }
            }
            return result;
        }

        @Override
        public boolean equals(Object object) {
            // Bounds are compared with exact float equality, so 1.5 and 1.5000001 make different
            // filters.
            return this == object || object instanceof RatioFilter && mFrom == ((RatioFilter) object).mFrom && mTo == ((RatioFilter) object).mTo;
        }

        @Override
        public int hashCode() {
            // Example: from 1.5 and to 2.0 give 1008000 + round(1500 + 2200) = 1011700; the
            // unequal weights keep swapped bounds from hashing alike.
            return 1008000 + Math.round(mFrom * 1000 + mTo * 1100);
        }

        @Override
        public String toString() {
            return "RatioFilter(" + mFrom + "," + mTo + ")";
        }
    }

    /**
     * Matches only when every contained filter matches, a logical AND; no method changes its set,
     * and the createNew methods return altered copies.
     */
    public static class BatchFilter extends Filter {
        private Collection<Filter> mFilters;
        private int mFiltersLen;

        public BatchFilter(Filter... filters) {
            // Collecting into a HashSet drops duplicates by equals, so two VerticalFilter
            // instances end up as one filter and size() returns 1.
            mFilters = new HashSet<>(filters.length);
            for (Filter filter : filters) {
                mFilters.add(filter);
            }
            // The size is cached here, and size and equals rely on it matching the set.
            mFiltersLen = mFilters.size();
        }

        public BatchFilter(Collection<Filter> filters) {
            // Keeps the passed collection itself, not a copy, and caches its size now; changing
            // that collection afterwards leaves size and equals out of step with it.
            mFilters = filters;
            mFiltersLen = mFilters.size();
        }

        public int size() {
            return mFiltersLen;
        }

        public BatchFilter createNewByAddingFilter(Filter filter) {
            // Copies into a new HashSet so this batch stays unchanged; adding a filter already
            // present returns an equal batch of the same size.
            Collection<Filter> filters = new HashSet<>(mFilters);
            filters.add(filter);
            return new BatchFilter(filters);
        }

        public BatchFilter createNewByRemovingFilter(Filter filter) {
            Collection<Filter> filters = new HashSet<>(mFilters);
            filters.remove(filter);
            // Returns null rather than an empty batch once the last filter is removed, so callers
            // must handle null; removing an absent filter returns an equal copy.
            return filters.size() == 0 ? null : new BatchFilter(filters);
        }

        @Override
        public boolean matchesWithObject(Object object) {
            // Stops at the first failing filter, and HashSet order decides which filters run
            // first; an empty batch, reachable only through the constructors, matches everything.
            for (Filter filter : mFilters) {
                if (!filter.matchesWithObject(object)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (object instanceof BatchFilter) {
                // The cached sizes give a quick mismatch check before the sets are compared
                // element by element.
                if (mFiltersLen != ((BatchFilter) object).mFiltersLen) {
                    return false;
                }
                return mFilters.equals(((BatchFilter) object).mFilters);
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Summing makes the hash independent of iteration order: VerticalFilter plus
            // PhoneFilter gives 1009000 + 2000 + 6000 = 1017000.
            int result = 1009000;
            for (Filter filter : mFilters) {
                result += filter.hashCode() - 1000000;
            }
            return result;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append('[');
            int i = 0;
            // Prints members in set iteration order, for example [VerticalFilter, PhoneFilter], so
            // the order of the output is not fixed.
            for (Filter filter : mFilters) {
                if (i++ > 0) {
                    sb.append(", ");
                }
                sb.append(filter.toString());
            }
            sb.append(']');
            return sb.toString();
        }

    }
}
