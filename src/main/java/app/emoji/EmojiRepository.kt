/*
 * Keeps each group's emojis as one space-separated string and splits it into Emoji objects on
 * request.
 */
package app.emoji

/** The emojis of each picker group. */
object EmojiRepository {

    private val emojis = mapOf(
        EmojiCategory.SMILEYS to "😀 😃 😄 😁 😆 😅 😂 🤣 😊 😇 🙂 😉 😍 🥰 😘 😋 😎 🤓 🧐 🤔 😐 😴 😭 😡",
        EmojiCategory.PEOPLE to "👋 👌 ✌️ 👍 👎 👏 🙏 💪 👀 🧠 👶 👦 👧 🧑 👨 👩 👴 👵 👮 👩‍🏫 👨‍💻 🧑‍🎨 🕵️ 💃",
        EmojiCategory.NATURE to "🐶 🐱 🐭 🐰 🦊 🐻 🐼 🐨 🐯 🦁 🐸 🐵 🐧 🐦 🦋 🐢 🐬 🐳 🌵 🌲 🌸 🌻 🍀 🌙",
        EmojiCategory.FOODS to "🍎 🍊 🍋 🍌 🍉 🍇 🍓 🍑 🍒 🥝 🍅 🥑 🥕 🌽 🍞 🧀 🍔 🍟 🍕 🍜 🍣 🍰 ☕ 🍵",
        EmojiCategory.ACTIVITY to "⚽ 🏀 🏈 ⚾ 🎾 🏐 🏓 🏸 🥊 🎳 ⛳ 🎣 🎿 🏂 🏄 🚴 🎮 🎲 🎯 🎨 🎬 🎤 🎧 🎹",
        EmojiCategory.PLACES to "🚗 🚕 🚌 🚓 🚑 🚒 🚲 🛵 🚂 ✈️ 🚀 🛸 🚢 ⛵ 🏠 🏫 🏥 🏦 🏰 🗼 🗽 🌋 🏝️ 🌉",
        EmojiCategory.OBJECTS to "⌚ 📱 💻 ⌨️ 🖨️ 📷 📺 📻 ⏰ 💡 🔦 📚 📖 ✏️ 📝 📌 📎 ✂️ 🔒 🔑 🔨 🧰 💼 🎁",
        EmojiCategory.SYMBOLS to "❤️ 🧡 💛 💚 💙 💜 🖤 💔 ✨ ⭐ 🔥 💯 ✅ ❌ ❓ ❗ ➕ ➖ ♻️ 🔔 🎵 💤 🔴 🔵",
        EmojiCategory.FLAGS to "🏁 🚩 🎌 🏴 🏳️ 🏳️‍🌈 🇨🇳 🇺🇸 🇬🇧 🇯🇵 🇰🇷 🇫🇷 🇩🇪 🇮🇹 🇪🇸 🇷🇺 🇧🇷 🇨🇦 🇦🇺 🇮🇳"
    )

    /**
     * Splitting only at spaces keeps multi-code-point emojis such as flags and joined people
     * whole. Every category has a map entry, so orEmpty never applies. Each call builds a new list
     * in string order.
     */
    @JvmStatic
    fun getEmojis(category: EmojiCategory): List<Emoji> =
        emojis[category].orEmpty().split(" ").map { Emoji(it) }
}
