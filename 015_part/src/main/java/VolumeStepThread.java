/**
 * Calls j.sceneManager.loadImageGroup(step, true) for each step when ascending; otherwise it calls
 * loadImageGroup(1, false) at step -1, then j.loadStarImage(step). Steps advance by one every 20
 * ms until step exceeds endStep, then running is cleared and j.setThreadStop(ascending) is called.
 * Example: descending with endStep 2 runs -1, 0, 1, 2.
 */
public final class VolumeStepThread extends Thread {
    public int step = 1;
    public int endStep = 0;
    public boolean ascending;
    public boolean running = true;

    public VolumeStepThread(int mS, boolean asc){
        ascending = asc;

        if(ascending){
            step = 1;
        }else{
            step = -1;
        }
        endStep = mS;
    }

    public final void run(){
        while(running == true){
            if(ascending == true){
                j.sceneManager.loadImageGroup(step, true);
            }else{

                switch(step){

                case -1:
                    j.sceneManager.loadImageGroup(1, false);
                    break;

                default:
                    j.loadStarImage(step);
                }
            }

            try{
                java.lang.Thread.sleep(20);
                java.lang.Thread.yield();
            }catch(Exception e){

            }

            step++;

            if(step > endStep){
                running = false;
                j.setThreadStop(ascending);
             }
        }
    }
}
