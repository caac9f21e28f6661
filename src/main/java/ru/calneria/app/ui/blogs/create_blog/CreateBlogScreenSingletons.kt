/*
 * Wraps the create-blog screen's four fixed lambdas in ComposableLambda instances built once, when
 * the object is first accessed, so callers reuse the same objects across recompositions instead of
 * allocating new ones.
 */
package ru.calneria.app.ui.blogs.create_blog

import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.composableLambdaInstance

internal object CreateBlogScreenSingletons {
  /**
   * tracked is false because the wrapped lambdas capture no state.
   */
  var lambda1: ComposableLambda = composableLambdaInstance(
      key = 1468890893,
      tracked = false,
      block = CreateBlogTitleLambda
  )

  var lambda2: ComposableLambda = composableLambdaInstance(
      key = -907515378,
      tracked = false,
      block = CreateBlogBackIconLambda
  )

  var lambda3: ComposableLambda = composableLambdaInstance(
      key = -1726010612,
      tracked = false,
      block = CreateBlogNameLabelLambda
  )

  var lambda4: ComposableLambda = composableLambdaInstance(
      key = -2048027659,
      tracked = false,
      block = CreateBlogDescriptionLabelLambda
  )
}
