// Stand-in for the uni-app SDK's AbsComponentData, which no registry serves: a component's
// attributes and styles from the page.
package io.dcloud.feature.uniapp.ui.action;

public abstract class AbsComponentData
{
}
