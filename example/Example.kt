import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.utils.concurrency.DirectoryLock
import hydraulic.utils.os.OperatingSystemPaths
import java.nio.file.Files

/**
 * Prints, for each word given, its casing style and the word in every style; then this machine's application paths;
 * then the owner of a directory lock while it is held.
 */
fun main(args: Array<String>) {
    for (word in args) {
        try {
            val style = CasingStyle.detect(word)
            println("$word is $style")
            for (target in CasingStyle.values()) {
                println("  $target: ${target.join(style.split(word))}")
            }
        } catch (e: IllegalArgumentException) {
            println(e.message)
        }
    }

    println(OperatingSystemPaths.current("Acme Corp", "My App"))

    val directory = Files.createTempDirectory("example")
    val lock = DirectoryLock.get(directory)
    lock.lock()
    try {
        println("Lock on $directory held by ${lock.getOwnerData()}")
    } finally {
        lock.unlock()
        Files.delete(directory)
    }
}
