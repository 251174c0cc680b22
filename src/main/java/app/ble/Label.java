/*
 * Holds one string and is kept only in source under both Java and Kotlin retention.
 */
package app.ble;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import kotlin.annotation.AnnotationRetention;

@kotlin.annotation.Retention(AnnotationRetention.SOURCE)
@Retention(RetentionPolicy.SOURCE)
public @interface Label {
    String value();
}
