// Stand-in for Cicerone's SupportFragmentNavigator: written for this project; not the library's code.
// Java, so that Kotlin subclasses may override with nullable or non-null parameter types.
package ru.terrakok.cicerone.android;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import ru.terrakok.cicerone.Navigator;
import ru.terrakok.cicerone.commands.*;

/**
 * Applies commands to fragments in one container. The root screen is placed without a back-stack
 * entry; each forward adds an entry named by its screen key; back from the root calls exit().
 */
public abstract class SupportFragmentNavigator implements Navigator {
    private final FragmentManager fm;
    private final int containerId;

    public SupportFragmentNavigator(FragmentManager fragmentManager, int containerId) {
        this.fm = fragmentManager;
        this.containerId = containerId;
    }

    @Override
    public void applyCommands(Command[] commands) {
        for (Command command : commands) applyCommand(command);
    }

    protected void applyCommand(Command command) {
        fm.executePendingTransactions();
        int depth = fm.getBackStackEntryCount();
        if (command instanceof Forward) {
            Forward c = (Forward) command;
            place(command, c.getScreenKey(), c.getTransitionData(), true);
        } else if (command instanceof Replace) {
            Replace c = (Replace) command;
            if (depth > 0) fm.popBackStack();
            place(command, c.getScreenKey(), c.getTransitionData(), depth > 0);
        } else if (command instanceof Back) {
            if (depth == 0) exit();
            else fm.popBackStack();
        } else if (command instanceof BackTo) {
            String key = ((BackTo) command).getScreenKey();
            boolean found = false;
            for (int i = 0; i < depth && key != null; i++) found |= key.equals(fm.getBackStackEntryAt(i).getName());
            if (found) fm.popBackStack(key, 0);
            else if (depth > 0) fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE); // to the root
        } else if (command instanceof SystemMessage) {
            showSystemMessage(((SystemMessage) command).getMessage());
        }
    }

    private void place(Command command, String screenKey, Object data, boolean addToBackStack) {
        Fragment fragment = createFragment(screenKey, data);
        if (fragment == null) throw new IllegalStateException("No fragment for screen key " + screenKey);
        FragmentTransaction transaction = fm.beginTransaction();
        setupFragmentTransactionAnimation(command, fm.findFragmentById(containerId), fragment, transaction);
        transaction.replace(containerId, fragment);
        if (addToBackStack) transaction.addToBackStack(screenKey);
        transaction.commit();
    }

    /** Hook to set animations on a forward or replace transaction; does nothing here. */
    protected void setupFragmentTransactionAnimation(Command command, Fragment currentFragment,
                                                     Fragment nextFragment, FragmentTransaction fragmentTransaction) {
    }

    protected abstract Fragment createFragment(String screenKey, Object data);

    protected abstract void showSystemMessage(String message);

    /** Called on back from the root screen. */
    protected abstract void exit();
}
