/**
 * Supplies a fixed step count of 2 through the getStepCount override.
 */
class SteppedScaler extends ScalerBase {
          
    @Override
    protected int getStepCount() {
        return 2;
    }                
}
