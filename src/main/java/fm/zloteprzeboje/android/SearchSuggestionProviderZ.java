/*
 * Subclasses SearchSuggestionProvider without adding or overriding anything, so every behavior
 * comes from its parent.
 */
package fm.zloteprzeboje.android;

import fm.tuba.core.SearchSuggestionProvider;

public class SearchSuggestionProviderZ extends SearchSuggestionProvider {

}
