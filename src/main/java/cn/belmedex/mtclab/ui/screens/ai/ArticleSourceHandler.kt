/*
 * Click handler for an AI source that navigates only when the source has an articleId and
 * otherwise does nothing.
 */
package cn.belmedex.mtclab.ui.screens.ai

import cn.belmedex.mtclab.data.api.AiSource

internal class ArticleSourceHandler(
    private val onNavigateToArticle: (Int) -> Unit
) : (AiSource) -> Unit {

    override fun invoke(source: AiSource) {
        source.articleId?.let(onNavigateToArticle)
    }
}
