/*
 * Stand-in for the host platform's KSQL formatting options (the defaults only).
 */
package kd.bos.ksql.formater;

public class FormatOptions {
}
