package galrenia.indirici;

class LauncherActivity$3$2 implements Runnable {
    final LauncherActivity$3 owner;

    LauncherActivity$3$2(final LauncherActivity$3 o) {
        owner = o;
    }

    @Override
    public void run() {
        LauncherActivity.access$700(owner.this$0);
    }
}
