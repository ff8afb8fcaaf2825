/* Stand-in for the lorlatia commons module's utilities, with the members the scheduler calls. */
package lorlatia.commons.utils

import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

class FileUtils {
    static void createDirectory(String path) {
        new File(path).mkdirs()
    }

    static String serializeLogFilename(LocalDateTime started, Serializable id, String taskName) {
        "${started.format(DateTimeFormatter.ofPattern('yyyyMMdd-HHmmss'))}-${id}-${taskName.replaceAll('[^A-Za-z0-9_.-]', '_')}.log"
    }
}

class LogUtils {
    static String logStackTrace(Throwable e) {
        StringWriter writer = new StringWriter()
        e.printStackTrace(new PrintWriter(writer))
        writer.toString()
    }
}

class StringUtils {
    /** 'a=1 b=2', 'a=1;b=2' or 'a=1, b=2' give [a: '1', b: '2']. */
    static Map parseVariablesString(String variables) {
        Map result = [:]
        (variables ?: '').split(/[;,\s]+/).findAll { it.contains('=') }.each {
            int i = it.indexOf('=')
            result[it.substring(0, i)] = it.substring(i + 1)
        }
        result
    }

    static String truncateIfLonger(String text, int length) {
        text != null && text.length() > length ? text.substring(0, length) : text
    }
}

class DateUtils {
    static LocalDateTime toLocalDateTime(Date date) {
        date ? LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault()) : null
    }
}

class TimeUtils {
    static String renderElapsedSeconds(LocalDateTime start, LocalDateTime end) {
        if (!start) {
            return ''
        }
        long s = Duration.between(start, end ?: LocalDateTime.now()).seconds
        String.format('%d:%02d:%02d', s.intdiv(3600), (s % 3600).intdiv(60), s % 60)
    }
}

class ProcessUtils {
    /** Runs the command through the shell, hands each output line to the callback and returns the exit code. */
    static Integer execute(String command, Closure callback) {
        Process process = new ProcessBuilder('sh', '-c', command).redirectErrorStream(true).start()
        process.inputStream.eachLine('UTF-8') { callback(it) }
        process.waitFor()
    }
}
