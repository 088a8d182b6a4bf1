/*
 * Holds fixed pieces of Compose UI as stored lambda values in two objects, one per assistant
 * screen. They cover icons with content descriptions for navigation and menu actions, text labels
 * and input hints, welcome and progress panels, and small delete icons. Each lambda captures
 * nothing and lives in an object val, so it is created once and every caller gets the same
 * instance, which stays an unchanged parameter across recompositions. Theme colors and typography
 * are read inside each lambda, so they follow whatever MaterialTheme is active where the lambda
 * runs.
 */
package cn.belmedex.mtclab.ui.screens.ai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.SmartToy
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Lambdas with LazyItemScope or ColumnScope receivers can only be passed where that scope is
 * provided, such as a lazy list item or a Column content slot; the plain ones fit any composable
 * slot.
 */
object ComposableSingletonsAiAssistantScreenKt {
  internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回")
  }

  internal val newConversationIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Add, "新建对话")
  }

  internal val moreIcon: @Composable () -> Unit = {
    Icon(Icons.Default.MoreVert, "更多")
  }

  /**
   * The label uses the theme's error color to mark deleting the conversation as destructive.
   */
  internal val deleteCurrentConversationText: @Composable () -> Unit = {
    Text("删除当前对话", color = MaterialTheme.colorScheme.error)
  }

  /**
   * A null content description makes accessibility services skip this icon, leaving any spoken
   * label to accompanying text.
   */
  internal val deleteCurrentConversationIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Delete, null, tint = MaterialTheme.colorScheme.error)
  }

  internal val welcomeCardItem: @Composable LazyItemScope.() -> Unit = {
    WelcomeCard()
  }

  internal val typingIndicatorItem: @Composable LazyItemScope.() -> Unit = {
    TypingIndicator()
  }

  /**
   * The inner Column centers its children horizontally inside 24dp padding; the spacers put 12dp
   * between icon and title and 8dp between title and body.
   */
  internal val welcomeCardContent: @Composable ColumnScope.() -> Unit = {
    Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
      Icon(Icons.Outlined.SmartToy, null, Modifier.size(48.dp), MaterialTheme.colorScheme.primary)
      Spacer(Modifier.height(12.dp))
      Text("AI 学习助手", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
      Spacer(Modifier.height(8.dp))
      // The embedded newline splits the description from the example question, and the 22sp line
      // height spaces the two lines apart.
      Text("基于你有权阅读的博文进行智能问答\n试试问：「关于CRISPR的文章有哪些？」", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium, lineHeight = 22.sp)
    }
  }

  /**
   * A Row wrapping a single Text only adds the 16dp horizontal and 10dp vertical inset around the
   * status message.
   */
  internal val thinkingIndicatorContent: @Composable () -> Unit = {
    Row(modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
      Text("AI 思考中...", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
  }

  internal val questionPlaceholder: @Composable () -> Unit = {
    Text("输入你的问题...")
  }

  /**
   * The error color at 60% alpha and the 18dp size make this a muted, smaller delete icon than the
   * full-strength one used for the menu entry.
   */
  internal val deleteConversationIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Delete, "删除", Modifier.size(18.dp), MaterialTheme.colorScheme.error.copy(alpha = 0.6f))
  }
}

object ComposableSingletonsLiteratureAssistantScreenKt {
  internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回")
  }

  internal val newConversationIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Add, "新建对话")
  }

  internal val moreIcon: @Composable () -> Unit = {
    Icon(Icons.Default.MoreVert, "更多")
  }

  internal val deleteCurrentConversationText: @Composable () -> Unit = {
    Text("删除当前对话", color = MaterialTheme.colorScheme.error)
  }

  internal val deleteCurrentConversationIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Delete, null, tint = MaterialTheme.colorScheme.error)
  }

  internal val welcomeCardItem: @Composable LazyItemScope.() -> Unit = {
    LitWelcomeCard()
  }

  /**
   * The padding sits on the Text itself instead of a wrapping Row, giving the same 16dp by 10dp
   * inset as the other screen's progress row.
   */
  internal val searchingText: @Composable () -> Unit = {
    Text("文献助手检索中...", Modifier.padding(horizontal = 16.dp, vertical = 10.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
  }

  /**
   * Passes the field declared just above as the Surface content; object properties initialize top
   * to bottom, so moving this declaration above that one would hand Surface a null content during
   * initialization.
   */
  internal val searchingIndicatorItem: @Composable LazyItemScope.() -> Unit = {
    Surface(modifier = Modifier.padding(start = 4.dp), shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surfaceVariant, content = searchingText)
  }

  internal val literatureQuestionPlaceholder: @Composable () -> Unit = {
    Text("输入你的文献问题...")
  }

  internal val welcomeCardContent: @Composable ColumnScope.() -> Unit = {
    Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
      // A fixed ARGB color is used instead of a theme role, so unlike the other welcome icon this
      // one does not change with the color scheme.
      Icon(Icons.Outlined.MenuBook, null, Modifier.size(48.dp), Color(0xFF0F6B8A))
      Spacer(Modifier.height(12.dp))
      Text("文献助手", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
      Spacer(Modifier.height(8.dp))
      Text("基于 MECF 文献知识库进行智能问答\n试试问：「What is 13C metabolic flux analysis?」", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium, lineHeight = 22.sp)
    }
  }

  /**
   * Same muted 18dp, 60% alpha delete icon as in the first object, kept as its own instance here.
   */
  internal val deleteConversationIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Delete, "删除", Modifier.size(18.dp), MaterialTheme.colorScheme.error.copy(alpha = 0.6f))
  }
}
