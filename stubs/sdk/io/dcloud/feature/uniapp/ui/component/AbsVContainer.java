// Stand-in for the uni-app SDK's AbsVContainer, which no registry serves: the container that
// holds a component.
package io.dcloud.feature.uniapp.ui.component;

public abstract class AbsVContainer
{
}
