/**
 * Per-customer aging row: a name, a current balance, and one zero-filled amount per day-range
 * column.
 */
public class AgingBucket {
	public String customerName;
	public double balance;
	public double[] amounts;
	public AgingBucket( int agemax ){
		customerName=null;
		balance=0;
		amounts=null;
		amounts=new double[agemax];
		for(int z=0;z<amounts.length;z++) amounts[z]=0;  // just incase
	}
}
