package galrenia.indirici;

class LauncherActivity$4$2 implements Runnable {
    final LauncherActivity$4 owner;

    LauncherActivity$4$2(final LauncherActivity$4 o) {
        owner = o;
    }

    @Override
    public void run() {
        LauncherActivity.access$900(owner.this$0);
    }
}
