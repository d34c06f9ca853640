// Stand-in for Google Play services' AutocompleteFilter: the type filter is ignored, as the stand-in server only holds cities.
package com.google.android.gms.location.places;

public final class AutocompleteFilter {
    public static final int TYPE_FILTER_CITIES = 5;

    private AutocompleteFilter() {}

    public static final class Builder {
        public Builder setTypeFilter(int typeFilter) { return this; }

        public AutocompleteFilter build() { return new AutocompleteFilter(); }
    }
}
