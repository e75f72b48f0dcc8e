// Stand-in for MimeTypedString from the maker's separate mimetyped library, which no registry serves:
// only what this project calls, a CharSequence that keeps its text and MIME type.
package dev.hydraulic.types.mimetyped

class MimeTypedString(val text: String, val mimeType: String) : CharSequence by text {
    override fun toString() = text

    companion object {
        fun markdown(text: String) = MimeTypedString(text, "text/markdown")
    }
}
