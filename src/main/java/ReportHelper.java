/**
 * Class with no members, so it provides no helper methods at all.
 */
public class ReportHelper {
	
}
