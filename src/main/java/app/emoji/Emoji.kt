package app.emoji

/** One emoji that a translation style can take as its icon. */
data class Emoji(val text: String)
