package cn.belmedex.mtclab.sciaihub

// Forwards the search text to the view model's setQuery.
internal class SahSearchQuery(private val receiver: SahListViewModel) : (String) -> Unit {
    /**
     * The text goes through unchanged; an empty string is forwarded too.
     */
    override fun invoke(query: String) = receiver.setQuery(query)
}
