package org.dmfs.dav.exceptions;

/**
 * Thrown when a server does not support a given REPORT.
 * 
 */
public class UnsupportedReportException extends Exception {
}
