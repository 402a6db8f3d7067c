/**
 * Plain component group whose constructor adds only the fixed value 19 to ComponentGroup's
 * arguments.
 */
final class TextItem extends ComponentGroup {

	protected TextItem(ComponentGroup parent, RenderState style, int index) {
		super(parent, style, index, 19);
	}

}
