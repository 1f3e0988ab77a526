/*
 * Function that ignores its argument and always returns null.
 */
package ua.sybetix.securechat

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(ignored: Any?): Any? = null
}
