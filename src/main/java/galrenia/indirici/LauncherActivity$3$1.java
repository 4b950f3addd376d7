package galrenia.indirici;

class LauncherActivity$3$1 implements Runnable {
    final String dots;
    final LauncherActivity$3 owner;

    LauncherActivity$3$1(final LauncherActivity$3 o, final String s) {
        dots = s;
        owner = o;
    }

    @Override
    public void run() {
        LauncherActivity.access$000(owner.this$0)
                .setText("Acme Games sunucularına bağlanılıyor" + dots);
        LauncherActivity.access$100(owner.this$0).setIndeterminate(true);
        owner.this$0.statusText.setText("");
    }
}
