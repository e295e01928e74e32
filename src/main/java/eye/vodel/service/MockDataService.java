package eye.vodel.service;

import eye.transfer.EyeRecord;

/**
 * Data service of a page without server data: there is nothing to load, update, save or delete.
 */
public class MockDataService extends DataService {

    @Override
    public void delete() {
    }

    @Override
    public void doLoad(EyeRecord record) {
    }

    @Override
    public void load(Long id) {
    }

    @Override
    public void save() {
    }

    @Override
    public void update() {
    }

    @Override
    protected void init() {
    }
}
