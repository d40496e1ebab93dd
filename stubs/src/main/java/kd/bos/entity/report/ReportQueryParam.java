/*
 * Stand-in for the platform's report query parameter, not the product: only named by the
 * extension contracts.
 */
package kd.bos.entity.report;

public class ReportQueryParam {
}
